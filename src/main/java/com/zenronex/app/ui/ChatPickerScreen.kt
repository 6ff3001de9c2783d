/*
 * Lets the user pick one or more chats from the repository's chat list and hands their IDs back
 * through onDone. The list loads once on a background thread into Compose state, and each
 * recomposition filters it by the search text. In single mode a row tap finishes at once with that
 * chat's ID. In multi mode row taps toggle IDs in a selection list, and the header button sends
 * that list.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenronex.app.R
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.ui.components.Avatar
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.zenronexFieldColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Auswahlliste: oben X, Titel und Sendenknopf, darunter Suchleiste und Zeilen mit Avatar und
// Trennlinie. Ohne Mehrfachauswahl beendet ein Tippen auf eine Zeile die Auswahl sofort.
@Composable
fun ChatPickerScreen(
    title: String,
    onDone: (List<String>) -> Unit,
    onCancel: () -> Unit,
    multiSelect: Boolean = false
) {
    val ctx = LocalContext.current
    // The repository handle is remembered, so ChatRepository.get runs only on the first
    // composition and not on every recomposition.
    val repo = remember { ChatRepository.get(ctx) }
    // The list starts empty, so until the load finishes the filtered list is empty and the "Keine
    // Chats" placeholder shows.
    val chats = remember { mutableStateOf<List<ChatListEntry>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // Snapshot state list of selected chat IDs in tap order, so adding or removing an ID
    // recomposes both the counter in the header and the checkboxes.
    val selected = remember { mutableStateListOf<String>() }

    // With a Unit key the effect runs once when the screen enters composition. The query runs on
    // Dispatchers.IO, and the result is assigned back on the effect's own context.
    LaunchedEffect(Unit) { chats.value = withContext(Dispatchers.IO) { repo.chatList() } }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Kopfzeile: X, Titel, Sendenknopf (bei Mehrfachauswahl)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 10.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 40dp box gives the 24dp close icon a larger touch area, and tapping it calls
                // onCancel without returning any IDs.
                Box(
                    modifier = Modifier.size(40.dp).clickable { onCancel() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = "Abbrechen",
                        modifier = Modifier.size(24.dp),
                        tint = ZenronexTextSecondary
                    )
                }
                Spacer(Modifier.width(4.dp))
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // In single mode there is no send button, because a row tap finishes the
                // selection.
                if (multiSelect) {
                    // The button is disabled while nothing is selected, so onDone never gets an
                    // empty list from here. toList hands over a snapshot copy rather than the live
                    // state list.
                    TextButton(
                        onClick = { onDone(selected.toList()) },
                        enabled = selected.isNotEmpty()
                    ) {
                        Text("Senden (${selected.size})", color = ZenronexTeal)
                    }
                }
            }

            // Suchleiste
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                placeholder = { Text("Suchen") },
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
                colors = zenronexFieldColors()
            )
            Spacer(Modifier.height(6.dp))

            // The filter is recomputed on every recomposition. A blank query, including one of
            // only spaces, keeps every chat. Otherwise the match is a case-insensitive substring
            // test, so "ann" matches "Anna" and "Johann".
            val filtered = chats.value.filter {
                query.value.isBlank() || it.title.contains(query.value, ignoreCase = true)
            }
            if (filtered.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        "Keine Chats",
                        color = ZenronexTextMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying items by chatId keeps each row's state tied to its chat while
                    // filtering. LazyColumn requires unique keys, so each chatId must appear only
                    // once in the list.
                    items(filtered.size, key = { filtered[it].chatId }) { idx ->
                        val c = filtered[idx]
                        // Because selected is snapshot state, reading contains here makes the row
                        // recompose when its ID is toggled.
                        val isSelected = selected.contains(c.chatId)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    if (multiSelect) {
                                        // The click lambda reuses isSelected from this
                                        // composition, which is correct because each toggle
                                        // recomposes the row with a fresh value.
                                        if (isSelected) selected.remove(c.chatId) else selected.add(c.chatId)
                                    } else {
                                        // Single mode ends the pick immediately with a one-element
                                        // list holding the tapped chat's ID.
                                        onDone(listOf(c.chatId))
                                    }
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Group chats pass null instead of their avatar value.
                            Avatar(c.title, if (c.isGroup) null else c.avatar, 40.dp)
                            Spacer(Modifier.width(14.dp))
                            Text(
                                c.title,
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            if (multiSelect) {
                                // With onCheckedChange set to null, the checkbox has no click
                                // handler of its own and only mirrors isSelected. Taps land on the
                                // row's clickable.
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = null,
                                    colors = CheckboxDefaults.colors(checkedColor = ZenronexTeal)
                                )
                            }
                        }
                        // The divider starts 74dp in, which is 20dp row padding plus the 40dp
                        // avatar plus the 14dp spacer, so it lines up with the start of the title
                        // text.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 74.dp)
                                .height(1.dp)
                                .background(ZenronexBorder)
                        )
                    }
                }
            }
        }
    }
}
