/*
 * Shows two dialogs backed by ChatRepository: one loads a chat's safety number off the main thread
 * and prints it in digit blocks, the other manages a group. The group dialog loads the group and
 * the contact list, then reloads whenever the repository's changes flow emits this group's chat
 * id. Every group action (rename, admin toggle, remove, add, leave) goes through one local run
 * helper. That helper blocks the buttons while it works, runs the call on the IO dispatcher and
 * turns any exception into an on-screen message. MemberRow draws each row of the member list, with
 * an optional trailing slot for the per-member admin menu.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.Contact
import com.zenronex.app.data.Group
import com.zenronex.app.ui.components.Avatar
import com.zenronex.app.ui.theme.zenronexFieldColors
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Safety-Number anzeigen. Beide Nummern sind auf beiden Geräten identisch;
 *  Gleichheit per optischem Vergleich (Verifikation, abwehr von MITM). */
@Composable
fun SafetyNumberDialog(chatId: String, title: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the lookup finishes, and also when the repository returns null, so both
    // cases show the "no session yet" hint below.
    val number = remember { mutableStateOf<String?>(null) }
    // Keyed on chatId, so the lookup runs again if the dialog is reused for another chat; the
    // repository call itself runs on the IO dispatcher.
    LaunchedEffect(chatId) {
        number.value = withContext(Dispatchers.IO) { ChatRepository.get(context).safetyNumber(chatId) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sicherheitsnummer") },
        text = {
            Column {
                Text(
                    "mit $title — vergleiche die Ziffern persönlich oder über einen anderen Kanal. " +
                        "Stimmen sie überein, kann sich niemand (auch nicht der Server) dazwischenschalten.",
                    style = MaterialTheme.typography.bodySmall,
                    color = ZenronexTextSecondary,
                )
                Spacer(Modifier.height(14.dp))
                val n = number.value
                if (n == null) {
                    Text("Noch keine gemeinsame Sitzung — schreibt euch zuerst eine Nachricht.",
                        style = MaterialTheme.typography.bodySmall, color = ZenronexTextMuted)
                } else {
                    // Splits the string into blocks of five characters and puts three blocks on
                    // each line, two spaces apart. For example, 30 characters become six blocks
                    // laid out as two lines of three; a leftover shorter block still gets its own
                    // slot.
                    val grouped = n.chunked(5).chunked(3).joinToString("\n") { row -> row.joinToString("  ") }
                    Text(
                        grouped,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.5.sp,
                        ),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}

/** Gruppeninfo: Mitglieder anzeigen, Namen ändern, Mitglieder hinzufügen und Gruppe verlassen. */
@Composable
fun GroupInfoDialog(gid: String, onDismiss: () -> Unit, onLeft: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the repository is fetched once, not on every recomposition.
    val app = remember { ChatRepository.get(context) }
    val scope = rememberCoroutineScope()
    // Built in the same form as the ids the changes flow emits, so the comparison in the effect
    // below can pick out this group.
    val chatId = "g:$gid"
    // Null while loading; the body then shows only a placeholder and no admin controls.
    var group by remember { mutableStateOf<Group?>(null) }
    var contacts by remember { mutableStateOf<List<Contact>>(emptyList()) }
    var editingName by remember { mutableStateOf(false) }
    var nameDraft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds the member id whose dropdown is open, so at most one member menu is expanded at a
    // time.
    var menuFor by remember { mutableStateOf<String?>(null) }

    // Two reads run one after the other on IO; the state is assigned back on the effect's
    // coroutine.
    suspend fun reload() {
        group = withContext(Dispatchers.IO) { app.group(gid) }
        contacts = withContext(Dispatchers.IO) { app.contacts() }
    }
    // The first reload has to come before collect, because collect suspends for as long as the
    // flow stays active. The effect is cancelled when gid changes or the dialog leaves
    // composition.
    LaunchedEffect(gid) {
        reload()
        app.changes.collect { id -> if (id == chatId) reload() }
    }
    // Führt block auf dem IO-Dispatcher aus; ein Fehler wird als Meldung angezeigt.
    fun run(block: () -> Unit) {
        error = null
        busy = true
        scope.launch {
            // runCatching wraps whatever block throws, so a failed repository call becomes a
            // result value instead of crashing the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { block() } }
            busy = false
            // Shows the exception message, or its toString when the message is null.
            result.exceptionOrNull()?.let { e -> error = e.message ?: e.toString() }
        }
    }

    val g = group
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            if (g != null && g.iamAdmin && editingName) {
                OutlinedTextField(
                    value = nameDraft, onValueChange = { nameDraft = it }, singleLine = true,
                    label = { Text("Gruppenname") }, colors = zenronexFieldColors(),
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(g?.name ?: "Gruppe", modifier = Modifier.weight(1f))
                    if (g != null && g.iamAdmin) {
                        // Seeds the draft with the current name, so editing starts from it rather
                        // than from an empty or stale value.
                        TextButton(onClick = { nameDraft = g.name; editingName = true }) { Text("Bearbeiten") }
                    }
                }
            }
        },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                if (g == null) Text("…", color = ZenronexTextMuted) else {
                    // The save and cancel buttons sit in the body because the title slot holds
                    // only the text field.
                    if (editingName) {
                        Row(horizontalArrangement = Arrangement.End,
                            modifier = Modifier.fillMaxWidth()) {
                            TextButton(onClick = { editingName = false }) { Text("Abbrechen") }
                            // Edit mode closes right away without waiting for the rename to
                            // finish; a failure still shows up through error. Saving stays
                            // disabled while the draft is blank or another action is running.
                            TextButton(onClick = { run { app.renameGroup(gid, nameDraft) }; editingName = false },
                                enabled = nameDraft.isNotBlank() && !busy) { Text("Sichern") }
                        }
                    }
                    // The count adds one for the separate "Du" row drawn for the local user.
                    Text("MITGLIEDER (${g.members.size + 1})", style = MaterialTheme.typography.labelSmall,
                        color = ZenronexTextMuted, modifier = Modifier.padding(vertical = 6.dp))
                    MemberRow(name = "Du", isAdmin = g.iamAdmin, trailing = null)
                    g.members.forEach { id ->
                        val isAdm = id in g.admins
                        MemberRow(
                            name = app.contactName(id),
                            isAdmin = isAdm,
                            trailing = {
                                // Admin-Verwaltung: Aktionen über ein kleines Menü je Mitglied.
                                if (g.iamAdmin) {
                                    Box {
                                        TextButton(onClick = { menuFor = id }, enabled = !busy) { Text("⋯") }
                                        DropdownMenu(expanded = menuFor == id, onDismissRequest = { menuFor = null }) {
                                            // target is taken from isAdm as it was when this row
                                            // was composed, so the click asks for the opposite of
                                            // the role that was displayed.
                                            DropdownMenuItem(text = { Text(if (isAdm) "Admin entziehen" else "Zu Admin machen") },
                                                onClick = {
                                                    menuFor = null; val target = !isAdm
                                                    run { app.setGroupAdmin(gid, id, target) }
                                                })
                                            DropdownMenuItem(text = { Text("Entfernen", color = MaterialTheme.colorScheme.error) },
                                                onClick = { menuFor = null; run { app.removeGroupMember(gid, id) } })
                                        }
                                    }
                                }
                            },
                        )
                    }

                    if (g.iamAdmin) {
                        // Only contacts whose userId is not yet in members are offered; when none
                        // are left, the whole section including its header is hidden.
                        val addable = contacts.filter { it.userId !in g.members }
                        if (addable.isNotEmpty()) {
                            Text("HINZUFÜGEN", style = MaterialTheme.typography.labelSmall,
                                color = ZenronexTextMuted, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                            addable.forEach { c ->
                                Row(verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable(enabled = !busy) { run { app.addGroupMembers(gid, listOf(c.userId)) } }
                                        .padding(vertical = 8.dp)) {
                                    Text("＋", color = ZenronexTeal, fontSize = 18.sp)
                                    Spacer(Modifier.width(10.dp))
                                    Text(c.name, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }

                    // The error stays visible until the next run call clears it.
                    error?.let { Spacer(Modifier.height(10.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Spacer(Modifier.height(12.dp))
                    // onLeft is called right after run starts, before leaveGroup has finished on
                    // IO, so the caller reacts without knowing whether leaving succeeded.
                    TextButton(onClick = { run { app.leaveGroup(gid) }; onLeft() }, enabled = !busy) {
                        Text("Gruppe verlassen")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}

/**
 * Lays out avatar, the name (which takes the remaining width), an optional Admin label and then
 * the trailing slot; a null trailing adds nothing to the row.
 */
@Composable
private fun MemberRow(name: String, isAdmin: Boolean, trailing: (@Composable () -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Avatar(name, size = 32.dp)
        Spacer(Modifier.width(10.dp))
        Text(name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (isAdmin) Text("Admin", style = MaterialTheme.typography.labelSmall, color = ZenronexTeal,
            modifier = Modifier.padding(end = 4.dp))
        trailing?.invoke()
    }
}
