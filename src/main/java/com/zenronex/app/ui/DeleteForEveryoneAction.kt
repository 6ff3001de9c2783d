/*
 * Deletes the target message through deleteForEveryone on the IO dispatcher and shows any failure
 * as text in errorState. Success leaves errorState unchanged.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState

import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteForEveryoneAction(
    private val repo: ChatRepository,
    private val target: ChatMessage,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = withContext(Dispatchers.IO) {
            // runCatching turns a repository exception into a failed Result instead of letting it
            // reach the caller.
            runCatching { repo.deleteForEveryone(target.id) }
        }
        // Falls back to toString when the exception has no message, so a failure never writes
        // null.
        r.onFailure { e -> errorState.value = e.message ?: e.toString() }
    }
}
