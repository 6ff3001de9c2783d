package com.zenronex.app.data

/**
 * Reference to the message being replied to, with a short preview of it.
 */
data class ReplyRef(
    val mid: String,
    val senderId: String,
    val preview: String,
)
