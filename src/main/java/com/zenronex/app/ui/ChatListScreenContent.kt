/*
 * Draws the chat list screen: a header with a title and a "+" menu, a search field, then either
 * the matching chats or an empty state. The caller owns all the screen state, passed in as
 * MutableState holders. This class writes menu, dialog-flag, query and action-target values, and
 * reads entries and query back on each recomposition. Chat opening and settings navigation go out
 * through the two callbacks. The list is filtered fresh on every composition, so there is no
 * cached result to keep in sync with entries.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTealSoft
import com.zenronex.app.ui.theme.zenronexFieldColors

/**
 * Nothing here reads showAddContact, showCreateGroup or actionTarget back; they are only set.
 * Whatever shows the dialogs or acts on the chosen entry must observe the same state objects the
 * caller passed in.
 */
internal class ChatListScreenContent(
    private val myUserId: String,
    private val onOpenChat: (String) -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val showAddContact: MutableState<Boolean>,
    private val showCreateGroup: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val entries: MutableState<List<ChatListEntry>>,
    private val actionTarget: MutableState<ChatListEntry?>,
) {
/**
 * As an operator, invoke lets an instance be called like a composable function. The incoming
 * padding is applied before fillMaxSize, so the whole column sits inside those insets.
 */
@Composable
operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Chats",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.weight(1f))
                // The outer Box anchors the DropdownMenu to the circular button, so the menu opens
                // next to the "+" rather than at the column's origin.
                Box {
                    Box(
                        Modifier
                            .size(36.dp)
                            .background(ZenronexTealSoft, CircleShape)
                            .clickable { menuOpen.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+", color = ZenronexTeal, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    }
                    // Visibility depends only on menuOpen; a tap outside resets it through
                    // onDismissRequest.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        DropdownMenuItem(
                            text = { Text("Settings") },
                            onClick = { menuOpen.value = false; onOpenSettings() },
                        )
                        DropdownMenuItem(
                            text = { Text("Add Contact") },
                            onClick = { menuOpen.value = false; showAddContact.value = true },
                        )
                        DropdownMenuItem(
                            text = { Text("Create Group") },
                            onClick = { menuOpen.value = false; showCreateGroup.value = true },
                        )
                    }
                }
            }
            // The raw text is stored without trimming; the filter below reads it directly.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                placeholder = { Text("Search") },
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
                colors = zenronexFieldColors(),
            )
            Spacer(Modifier.height(6.dp))

            // Case-insensitive title search; a blank query keeps every entry
            val filtered = entries.value
                .filter { query.value.isBlank() || it.title.contains(query.value, ignoreCase = true) }

            // The list is empty either when entries is empty or when no title matches. For
            // example, query "ann" keeps a chat titled "Joanna" but drops "Bob", so if only Bob
            // exists, EmptyState appears. Both cases look the same.
            if (filtered.isEmpty()) {
                EmptyState(myUserId)
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by chatId keeps each row's identity when the list changes order.
                    // LazyColumn throws on duplicate keys, so every chatId in entries must be
                    // unique. The trailing lambda only records this entry in actionTarget for
                    // outside handling.
                    items(filtered, key = { it.chatId }) { entry ->
                        ChatListRow(entry, onOpenChat) { actionTarget.value = entry }
                    }
                }
            }
        }
    }
}
