package com.zenronex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zenronex.app.R
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.zenronexFieldColors
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

/**
 * The chat list: loads the entries and reloads them on every repository change, and hosts the
 * "+" menu's dialogs and the long-press actions of an entry.
 */
@Composable
fun ChatListScreen(userId: String, onOpenChat: (String) -> Unit, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { ChatRepository.get(context) }
    val menuOpen = remember { mutableStateOf(false) }
    val showAddContact = remember { mutableStateOf(false) }
    val showCreateGroup = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val entries = remember { mutableStateOf<List<ChatListEntry>>(emptyList()) }
    val actionTarget = remember { mutableStateOf<ChatListEntry?>(null) }
    val renameTarget = remember { mutableStateOf<ChatListEntry?>(null) }
    val confirmDelete = remember { mutableStateOf<ChatListEntry?>(null) }

    // Loads once subscribed, so a change during the first load is not lost.
    LaunchedEffect(Unit) {
        repo.changes.onSubscription { entries.value = chatListLoader(repo)() }.collect(ChatListCollector(repo, entries))
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        ChatListScreenContent(
            userId, onOpenChat, menuOpen, onOpenSettings, showAddContact, showCreateGroup, query, entries, actionTarget,
        )(padding)
    }

    actionTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { actionTarget.value = null },
            title = { Text(target.title) },
            text = { ChatListEntryButtons(target, scope, repo, actionTarget, renameTarget, confirmDelete)() },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { actionTarget.value = null }) { Text("Abbrechen") } },
        )
    }

    renameTarget.value?.let { target ->
        val renameName = remember(target) { mutableStateOf(target.title) }
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text(stringResource(R.string.rename_contact)) },
            text = {
                OutlinedTextField(
                    value = renameName.value,
                    onValueChange = { renameName.value = it },
                    label = { Text("Name") },
                    singleLine = true,
                    colors = zenronexFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = renameName.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            runCatching {
                                RenameContactSubmit(onDismiss = { renameTarget.value = null }, context, target, renameName).invoke()
                            }
                        }
                    },
                ) { Text("Speichern", color = ZenronexTeal) }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("Abbrechen") } },
        )
    }

    confirmDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Kontakt löschen?") },
            text = { Text("${target.title} und der ganze Chatverlauf werden von diesem Gerät entfernt.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = null
                        scope.launch { deleteContactOnIo(repo, target) }
                    },
                ) { Text("Löschen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Abbrechen") } },
        )
    }

    if (showAddContact.value) AddContactDialog(scope) { showAddContact.value = false }
    if (showCreateGroup.value) CreateGroupDialog(scope) { showCreateGroup.value = false }
}
