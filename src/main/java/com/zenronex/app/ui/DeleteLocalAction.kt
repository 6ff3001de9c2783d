/*
 * Calls deleteLocal with the target message's id on the IO dispatcher. The caller suspends until
 * it finishes, and any exception propagates to the caller.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteLocalAction(
    private val repo: ChatRepository,
    private val target: ChatMessage,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) { repo.deleteLocal(target.id) }
    }
}
