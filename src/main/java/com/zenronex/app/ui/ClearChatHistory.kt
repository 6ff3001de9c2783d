/*
 * Clears a chat's history by passing the target's chatId to the repository.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository

internal suspend fun clearChatHistory(repoRef: ChatRepository, target: ChatListEntry) {
    repoRef.clearChat(target.chatId)
}
