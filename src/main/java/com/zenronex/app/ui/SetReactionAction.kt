/*
 * Passes chatId, mid and next to repo.setReaction on the IO dispatcher. The caller suspends until
 * it returns, and any exception propagates unhandled.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SetReactionAction(
    private val repo: ChatRepository,
    private val chatId: String,
    private val mid: String,
    private val next: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) { repo.setReaction(chatId, mid, next) }
    }
}
