/*
 * Stores the until value as the target chat's mute setting, running the repository call on the IO
 * dispatcher.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun muteChat(repo: ChatRepository, target: ChatListEntry, until: Long) {
    withContext(Dispatchers.IO) { repo.setMuted(target.chatId, until) }
}
