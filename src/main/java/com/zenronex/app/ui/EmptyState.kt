package com.zenronex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.components.EncryptionBadge
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/**
 * Shown when the list has no chat to show (none yet, or none matches the search): a hint and the
 * own user id, selectable so it can be copied and shared.
 */
@Composable
fun EmptyState(myUserId: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Keine Chats", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Füge über „+“ einen Kontakt hinzu. Damit andere dich hinzufügen können, teile deine ID:",
            color = ZenronexTextSecondary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        SelectionContainer {
            Text(myUserId, color = ZenronexTeal, style = MaterialTheme.typography.titleMedium, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(20.dp))
        EncryptionBadge("Ende-zu-Ende verschlüsselt", color = ZenronexTextMuted)
    }
}
