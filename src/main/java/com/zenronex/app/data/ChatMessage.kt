package com.zenronex.app.data

/**
 * Eine Nachricht im Chat.
 */
data class ChatMessage(
    val id: Long,
    val chatId: String,
    val senderId: String,
    /** true bei eigenen Nachrichten. */
    val mine: Boolean,
    val body: String,
    /** Zeitstempel, epoch millis. */
    val sentAt: Long,
    val attachment: Attachment? = null,
    val status: Int = 0,
    /** Serverseitige ID der Nachricht, sofern bekannt. */
    val mid: String? = null,
    /** Nachricht zurückgezogen. */
    val deleted: Boolean = false,
    val reply: QuotedMessage? = null,
    val reactions: List<Reaction> = emptyList(),
    val call: CallEvent? = null,
)
