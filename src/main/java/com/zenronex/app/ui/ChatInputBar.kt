package com.zenronex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.R
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.zenronexFieldColors

/**
 * Eingabezeile: Anhängen (Menü mit [attachMenuContent]), Textfeld, und rechts Senden – oder das
 * Mikrofon für eine Sprachnachricht, solange das Feld leer ist.
 */
@Composable
internal fun ChatInputBar(
    draft: MutableState<String>,
    attachMenu: MutableState<Boolean>,
    attachMenuContent: @Composable ColumnScope.() -> Unit,
    onSend: () -> Unit,
    onMic: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            ChatGlyphButton("＋", "Anhängen", ZenronexTeal) { attachMenu.value = true }
            DropdownMenu(expanded = attachMenu.value, onDismissRequest = { attachMenu.value = false }, content = attachMenuContent)
        }
        Spacer(Modifier.width(4.dp))
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Nachricht") },
            maxLines = 5,
            shape = MaterialTheme.shapes.extraLarge,
            colors = zenronexFieldColors(),
        )
        Spacer(Modifier.width(4.dp))
        if (draft.value.isBlank()) {
            ChatGlyphButton("🎤", "Sprachnachricht", ZenronexTeal, onClick = onMic)
        } else {
            ChatIconButton(R.drawable.ic_send, "Senden", ZenronexTeal, onClick = onSend)
        }
    }
}
