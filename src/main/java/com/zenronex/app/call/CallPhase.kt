package com.zenronex.app.call

enum class CallPhase { IDLE, OUTGOING, INCOMING, ACTIVE, ENDED }
