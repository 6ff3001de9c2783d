/*
 * Suspending wrapper that forwards a chat's avatar-share snooze to the repository.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatRepository

internal suspend fun snoozeAvatarShare(repo: ChatRepository, chatId: String) {
    repo.snoozeAvatarShare(chatId)
}
