/*
 * Sends one attachment whose bytes are already loaded through the repository off the main thread,
 * then clears the sending flag and, if the send fails, writes the exception's message into the
 * error state.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.ReplyRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendBytes(
    repo: ChatRepository,
    chatId: String,
    kind: String,
    mime: String,
    name: String,
    bytes: ByteArray,
    durationMs: Long,
    caption: String,
    quote: ReplyRef?,
    peaks: List<Int>,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // runCatching inside the IO block turns any exception into a Result, so the flag reset below
    // runs on success and on failure.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            repo.sendAttachment(chatId, kind, mime, name, bytes, durationMs, caption, quote, peaks)
        }
    }
    sending.value = false
    result.onFailure { error.value = it.message ?: it.toString() }
}
