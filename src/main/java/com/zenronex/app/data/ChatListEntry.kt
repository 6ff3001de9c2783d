package com.zenronex.app.data

/** Сводка по чату для списка бесед. */
data class ChatListEntry(
    val chatId: String,
    val title: String,
    val isGroup: Boolean,
    val lastMessage: String?,
    val lastAt: Long?,
    val unread: Int,
    val avatar: String? = null,
    val muted: Boolean = false,
    val mutedUntil: Long = 0L,
)
