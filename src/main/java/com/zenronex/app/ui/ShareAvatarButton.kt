/*
 * Renders a Share text button that closes the avatar-share prompt and asks the repository to share
 * the avatar with the given chat on the IO dispatcher.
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

internal class ShareAvatarButton(
    private val scope: CoroutineScope,
    private val repo: ChatRepository,
    private val chatId: String,
    private val showAvatarShare: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Hiding first and then launching lets the prompt close without waiting for the repository
        // call.
        TextButton(onClick = {
            showAvatarShare.value = false
            scope.launch { withContext(Dispatchers.IO) { repo.shareAvatarWith(chatId) } }
        }) { Text("Share") }
    }
}
