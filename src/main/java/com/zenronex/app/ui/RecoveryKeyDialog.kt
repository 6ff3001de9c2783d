package com.zenronex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/**
 * Shows the recovery key of a freshly written backup once. It only closes through the confirm
 * button, so the key is not lost by a stray tap beside the dialog.
 */
@Composable
internal fun RecoveryKeyDialog(code: String, onCopy: () -> Unit, onDone: () -> Unit) {
    val copied = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Wiederherstellungsschlüssel") },
        text = {
            Column {
                Text(
                    "Schreib diesen Schlüssel auf und bewahre ihn sicher auf. Ohne ihn lässt sich " +
                        "das Backup nicht wiederherstellen — er wird nur jetzt angezeigt.",
                    color = ZenronexTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    code,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                )
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Notiert") } },
        dismissButton = {
            TextButton(onClick = { onCopy(); copied.value = true }) {
                Text(if (copied.value) "Kopiert" else "Kopieren")
            }
        },
    )
}
