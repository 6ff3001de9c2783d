package com.zenronex.app.data

/** Ein Zitat in einer Nachricht. */
data class QuotedMessage(
    val mid: String,
    val senderId: String,
    val senderName: String,
    val preview: String,
)
