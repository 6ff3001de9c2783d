package com.zenronex.app.call

import org.webrtc.VideoTrack

/** One remote member of the call, with its video once the peer sends one. */
data class CallParticipant(val userId: String, val name: String, val connected: Boolean, val video: VideoTrack?)
