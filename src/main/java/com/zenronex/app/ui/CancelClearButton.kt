/*
 * Renders a Cancel text button that closes the clear-chat confirmation by resetting the shared
 * flag, leaving the chat untouched.
 */
package com.zenronex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelClearButton(private val confirmClear: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") }
    }
}
