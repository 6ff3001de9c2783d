package com.zenronex.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.zenronex.app.R
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.zenronexFieldColors

/**
 * Suchleiste im Chat: Suchfeld (beim Öffnen fokussiert), Trefferzähler "n/m", vorheriger und
 * nächster Treffer, Schließen. Ohne Treffer zeigt der Zähler "0/0".
 */
@Composable
internal fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    hitCount: Int,
    hitIndex: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestSearchFocus(focus) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatIconButton(R.drawable.ic_close, "Suche schließen", ZenronexTextSecondary, onClick = onClose)
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f).focusRequester(focus),
            placeholder = { Text("Im Chat suchen") },
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
            colors = zenronexFieldColors(),
        )
        Text(
            if (hitCount == 0) "0/0" else "${hitIndex + 1}/$hitCount",
            style = MaterialTheme.typography.labelMedium,
            color = ZenronexTextSecondary,
            modifier = Modifier.padding(horizontal = 6.dp),
        )
        ChatGlyphButton("▲", "Vorheriger Treffer", ZenronexTextSecondary, enabled = hitIndex > 0, onClick = onPrev)
        ChatGlyphButton("▼", "Nächster Treffer", ZenronexTextSecondary, enabled = hitIndex < hitCount - 1, onClick = onNext)
    }
}
