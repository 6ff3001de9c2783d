/*
 * Sends a text message through the repository on the IO dispatcher, then clears the sending flag
 * and, if the send fails, restores the draft and shows the error message.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.ReplyRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDraft(
    repo: ChatRepository,
    chatId: String,
    text: String,
    quote: ReplyRef?,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
    error: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            repo.sendText(chatId, text, quote)
        }
    }
    // Runs after the IO block returns, on the caller's context, whether the send succeeded or
    // failed.
    sending.value = false
    result.onFailure {
        // Put the unsent text back unless the user has already typed something new.
        if (draft.value.isBlank()) {
            draft.value = text
        }
        error.value = it.message ?: it.toString()
    }
}
