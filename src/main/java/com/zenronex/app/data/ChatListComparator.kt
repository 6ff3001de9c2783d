package com.zenronex.app.data

/** Neueste Nachricht zuerst; Chats ohne Nachricht ganz unten. */
class ChatListComparator : Comparator<ChatListEntry> {
    /**
     * Arguments swapped for newest first; missing lastAt counts as 0, sorting last.
     */
    override fun compare(a: ChatListEntry, b: ChatListEntry) = compareValues(b.lastAt ?: 0L, a.lastAt ?: 0L)
}
