package com.zenronex.app.ui

import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body that stores the chat's mute end ([until], 0 = not muted) on the IO dispatcher.
 * The header's muted flag follows through the repository's change notification.
 */
internal fun ChatMuteBlock(repo: ChatRepository, chatId: String, until: Long): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) { repo.setMuted(chatId, until) }
}
