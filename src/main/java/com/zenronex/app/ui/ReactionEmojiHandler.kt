package com.zenronex.app.ui

import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Emoji-Auswahl aus dem Quick-Picker: setzt die Reaktion über das Repository
 * auf dem IO-Dispatcher. Nachrichten ohne `mid` werden ignoriert.
 */
internal class ReactionEmojiHandler(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val repo: ChatRepository,
    private val chatId: String,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        val mid = message.mid ?: return
        // Returns at once without blocking the caller; the write is tied to scope and is cancelled
        // along with it.
        scope.launch {
            withContext(Dispatchers.IO) {
                repo.setReaction(chatId, mid, emoji)
            }
        }
    }
}
