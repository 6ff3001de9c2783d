/*
 * Renders a Clear text button that closes the confirmation and asks the repository to clear the
 * given chat on the IO dispatcher.
 */
package com.zenronex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConfirmClearButton(
    private val scope: CoroutineScope,
    private val repo: ChatRepository,
    private val chatId: String,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The flag is reset before the launch, so the confirmation closes at once instead of
        // waiting for the repository work.
        TextButton(onClick = {
            confirmClear.value = false
            scope.launch { withContext(Dispatchers.IO) { repo.clearChat(chatId) } }
        }) { Text("Clear") }
    }
}
