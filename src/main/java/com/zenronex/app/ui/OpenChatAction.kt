/*
 * A reusable click callback that opens the entry's chat by its chatId.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatListEntry

internal class OpenChatAction(private val onOpenChat: (String) -> Unit, private val entry: ChatListEntry) : () -> Unit {
    override fun invoke() { onOpenChat(entry.chatId) }
}
