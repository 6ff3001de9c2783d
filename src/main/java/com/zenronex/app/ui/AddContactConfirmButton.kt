/*
 * Confirms an add-contact dialog by passing the entered ID and name to the chat repository on the
 * IO dispatcher, reporting back through the shared states. While the request runs, busy disables
 * the button and changes its label; success calls onDismiss, and failure writes the message into
 * error.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.ui.theme.ZenronexTeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AddContactConfirmButton(
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
    userId: MutableState<String>,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Enabled only with a non-blank user ID and no request pending, so a second tap cannot start a
    // duplicate add.
    TextButton(
        enabled = userId.value.isNotBlank() && !busy.value,
        onClick = {
            busy.value = true
            scope.launch {
                // Fehler werden bereits auf dem IO-Dispatcher in ein Result gefasst
                val result = withContext(Dispatchers.IO) {
                    runCatching { ChatRepository.get(context).addContact(userId.value, name.value) }
                }
                // Reset before the result is handled, so the button is enabled again after both
                // success and failure.
                busy.value = false
                // An exception without a message falls back to its toString text.
                result
                    .onSuccess { onDismiss() }
                    .onFailure { error.value = it.message ?: it.toString() }
            }
        },
    ) { Text(if (busy.value) "Prüfe…" else "Hinzufügen", color = ZenronexTeal) }
}
