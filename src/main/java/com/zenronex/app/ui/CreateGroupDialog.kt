package com.zenronex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.Contact
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.zenronexFieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog for creating a group: a name and a checklist of the contacts to add. A failed create
 * shows the repository's message (missing name, no member chosen, ...) under the list.
 */
@Composable
internal fun CreateGroupDialog(scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val groupName = remember { mutableStateOf("") }
    val selected = remember { mutableStateListOf<String>() }
    val groupBusy = remember { mutableStateOf(false) }
    val groupError = remember { mutableStateOf("") }
    // null until loaded, so "no contacts" is not shown while loading.
    val contacts = remember { mutableStateOf<List<Contact>?>(null) }
    LaunchedEffect(Unit) { contacts.value = withContext(Dispatchers.IO) { loadContacts(context) } }
    AlertDialog(
        onDismissRequest = { if (!groupBusy.value) onDismiss() },
        title = { Text("Gruppe erstellen") },
        text = {
            Column {
                OutlinedTextField(
                    value = groupName.value,
                    onValueChange = { groupName.value = it },
                    label = { Text("Gruppenname") },
                    singleLine = true,
                    colors = zenronexFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Text("Mitglieder", color = ZenronexTextSecondary, style = MaterialTheme.typography.labelMedium)
                Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                    if (contacts.value?.isEmpty() == true) {
                        Text("Noch keine Kontakte", color = ZenronexTextMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    contacts.value.orEmpty().forEach { c ->
                        val checked = c.userId in selected
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { if (checked) selected.remove(c.userId) else selected.add(c.userId) }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = checked, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = ZenronexTeal))
                            Spacer(Modifier.width(10.dp))
                            Text(c.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // A blank error means none.
                if (groupError.value.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(groupError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !groupBusy.value,
                onClick = {
                    groupBusy.value = true
                    groupError.value = ""
                    scope.launch { CreateGroupSubmit(context, selected, groupName, groupBusy, onDismiss, groupError).invoke() }
                },
            ) { CreateGroupButtonText(groupBusy).invoke() }
        },
        dismissButton = { TextButton(onClick = { if (!groupBusy.value) onDismiss() }) { Text("Abbrechen") } },
    )
}
