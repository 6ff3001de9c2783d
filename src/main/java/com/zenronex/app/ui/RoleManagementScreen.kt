/*
 * Renders an account-role administration screen backed by ZenronexApi calls. RoleManagementScreen
 * holds all state in remembered Compose variables and runs each action on its coroutine scope: the
 * API call runs on Dispatchers.IO, and reload() then refreshes both the account list and the
 * owner-key list. busyUserIds marks rows whose request is still running, and pendingRevoke holds a
 * revocation behind a confirmation dialog until the user confirms. AccountRow, OwnerKeyRow,
 * RoleCard and RoleDivider draw the rows and sections, and roleLabel maps the server's role
 * strings to display labels.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hauptadmin-Sicht "Rollen verwalten": zeigt alle registrierten Accounts
 * mit ihrer Rolle und befördert Mitglieder zum Admin bzw. entzieht Admins
 * wieder die Rolle. Außerdem werden die Hauptadmin-Freigabecodes gelistet.
 */
@Composable
fun RoleManagementScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so ChatRepository.get runs only when the screen enters composition, not on every
    // recomposition.
    val repository = remember { ChatRepository.get(context) }

    // Read once and compared against each account's userId, so the user's own row shows "Du"
    // instead of a contact name.
    val ownUserId = remember {
        RegistrationStore.currentUserId(context)
    }

    // An empty string means no key is shown. It is cleared at the start of every mint and set from
    // mintOwnerKey's return value.
    var generatedKey by remember { mutableStateOf("") }
    // Replaced as a whole on each successful reload. After a failed reload the previous list stays
    // on screen.
    var accounts by remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    var keys by remember { mutableStateOf<List<OwnerKeyInfo>>(emptyList()) }
    // Starts as true so the first frame shows the spinner rather than the "Keine Accounts
    // gefunden." text.
    var loading by remember { mutableStateOf(true) }
    // Shared by reload, promote and revoke, so whichever of them writes last decides the message
    // that is shown.
    var error by remember { mutableStateOf<String?>(null) }
    // Each row with a role request under way.
    var busyUserIds by remember { mutableStateOf(setOf<String>()) }
    // Ausstehende Bestätigung für das Entziehen einer Admin-Rolle.
    var pendingRevoke by remember { mutableStateOf<AccountInfo?>(null) }

    var newLabel by remember { mutableStateOf("") }
    var creatingKey by remember { mutableStateOf(false) }
    // Holds errors only from the key-minting button, so they show inside the key card and not in
    // the account card.
    var keyError by remember { mutableStateOf<String?>(null) }

    // Lädt Accounts und Freigabecodes neu; nur ein Fehler beim Laden der Accounts wird angezeigt.
    suspend fun reload() {
        // One token read serves both requests in this reload.
        val token = RegistrationStore.authToken(context)
        // runCatching runs inside the IO block, so a thrown exception comes back as a Result. The
        // onSuccess and onFailure handlers then write state after withContext has returned to the
        // calling coroutine's context.
        withContext(Dispatchers.IO) {
            runCatching { ZenronexApi.listAccounts(token) }
        }
            .onSuccess { accounts = it }
            .onFailure { error = it.message ?: it.toString() }
        // A failure here is ignored and keys keeps its old value. A successful account load also
        // leaves any earlier error text in place.
        withContext(Dispatchers.IO) {
            runCatching { ZenronexApi.listOwnerKeys(token) }
        }
            .onSuccess { keys = it }
    }

    // Keyed on Unit, so this runs once per entry into composition. Later reloads from actions
    // never set loading, so they show row spinners instead of the card spinner.
    LaunchedEffect(Unit) {
        loading = true
        reload()
        loading = false
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The back button only calls onBack; any running coroutines stay on the remembered
            // scope until the screen leaves composition.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Zurück") }
                Text("Rollen verwalten", style = MaterialTheme.typography.titleLarge)
            }

            // Local contacts are read once for this screen; accounts without a contact entry show
            // only their userId.
            val contacts = remember { repository.contacts() }

            // Hauptadmin-Freigabecode
            RoleCard("Hauptadmin-Freigabecode") {
                Text(
                    "Erzeuge einen Freigabecode, den ein anderes Gerät einlösen kann.",
                    style = MaterialTheme.typography.bodySmall,
                    color = ZenronexTextMuted
                )

                // The label goes to mintOwnerKey exactly as typed, including an empty string.
                OutlinedTextField(
                    value = newLabel,
                    onValueChange = { newLabel = it },
                    label = { Text("Optionales Label") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                keyError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The minted key is shown in monospace only while generatedKey is non-empty, that
                // is after a successful mint and until the next press.
                if (generatedKey.isNotEmpty()) {
                    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Text(text = generatedKey, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(12.dp))
                    }
                }

                // Disabled while creatingKey is true, so a second mint cannot start while one is
                // still running.
                Button(
                    onClick = {
                        keyError = null; generatedKey = ""; creatingKey = true
                        scope.launch {
                            // Catches exceptions from the token read and from mintOwnerKey.
                            // reload() turns its own failures into error instead of throwing.
                            try {
                                val token = RegistrationStore.authToken(context)
                                // Runs on the IO dispatcher. If it throws, generatedKey keeps the
                                // empty value set at the press.
                                generatedKey = withContext(Dispatchers.IO) { ZenronexApi.mintOwnerKey(token, newLabel) }
                                // The label is cleared only after mintOwnerKey returns, so after
                                // a failure it stays in the field for another attempt.
                                newLabel = ""
                                // Reloads so the newly minted key appears in the key list under
                                // the form.
                                reload()
                            } catch (e: Exception) { keyError = e.message ?: e.toString() } finally { creatingKey = false }
                        }
                    },
                    enabled = !creatingKey,
                    modifier = Modifier.fillMaxWidth()
                ) { if (creatingKey) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Freigabecode erzeugen") }

                // The divider and rows appear only when at least one key is known, which keeps an
                // empty card free of the separator.
                if (keys.isNotEmpty()) {
                    RoleDivider()
                    keys.forEach { key -> OwnerKeyRow(key) }
                }
            }

            // Aktuelle Rollen -----------------------------------------------
            RoleCard("Rollenbereich (Server)") {
                Text(
                    "Alle bekannten Accounts mit ihrer Rolle.",
                    style = MaterialTheme.typography.bodySmall,
                    color = ZenronexTextMuted
                )
                // True only during the initial LaunchedEffect load.
                if (loading) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("Wird geladen…", color = ZenronexTextMuted)
                    }
                }
                if (error != null) {
                    Text(
                        error!!,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Copied into a local so the empty check and the loop below read the same list.
                val list = accounts
                // Example: if the first load fails, accounts stays empty and error is set, so only
                // the error text shows and the else branch loops over nothing.
                if (list.isEmpty() && !loading && error == null) {
                    Text(
                        "Keine Accounts gefunden.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = ZenronexTextMuted
                    )
                } else {
                    // A divider is drawn before every row except the first, so n rows get n−1
                    // dividers.
                    list.forEachIndexed { index, info ->
                        if (index > 0) RoleDivider()
                        // A linear search per row; if several contacts share a userId, the first
                        // one wins.
                        val contact = contacts.firstOrNull { it.userId == info.userId }
                        // A null name makes AccountRow fall back to showing only the userId.
                        AccountRow(
                            info = info,
                            name = if (info.userId == ownUserId) "Du" else contact?.name,
                            loading = info.userId in busyUserIds,
                            onPromote = {
                                busyUserIds += info.userId
                                // A new request starts without the last one's error.
                                error = null
                                scope.launch {
                                    // Follows the same order as the revoke path: call on IO,
                                    // record any failure, reload, then clear the busy mark.
                                    val token = RegistrationStore.authToken(context)
                                    withContext(Dispatchers.IO) {
                                        runCatching { ZenronexApi.grantAdmin(token, info.userId) }
                                    }.onFailure { error = it.message ?: it.toString() }
                                    reload()
                                    // The row is cleared only after reload returns, so its
                                    // spinner lasts until the refreshed role is in accounts.
                                    // A failed promotion still reloads, and its message goes into
                                    // the shared error text.
                                    busyUserIds -= info.userId
                                }
                            },
                            onRevoke = { pendingRevoke = info }
                        )
                    }
                }
            }
        }
    }

    // Bestätigungsdialog vor dem Entziehen einer Rolle ---------------------
    pendingRevoke?.let { info ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            title = {
                Text(
                    if (info.role == "owner") "Hauptadmin entziehen?" else "Admin entziehen?"
                )
            },
            text = {
                Text("${info.userId} verliert damit sofort die Rolle \"${roleLabel(info.role)}\".")
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke = null
                    busyUserIds += info.userId
                    error = null
                    scope.launch {
                        // Confirming first clears pendingRevoke, which closes the dialog before
                        // the request starts. The row shows its spinner until reload has finished.
                        val token = RegistrationStore.authToken(context)
                        withContext(Dispatchers.IO) {
                            runCatching { ZenronexApi.revokeRole(token, info.userId) }
                        }.onFailure { error = it.message ?: it.toString() }
                        reload()
                        busyUserIds -= info.userId
                    }
                }) { Text("Entziehen") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) { Text("Abbrechen") }
            }
        )
    }
}

/**
 * Shows name and userId, or userId alone when name is null, above the role label. The trailing
 * slot holds a spinner while loading, otherwise a button chosen by role. Example: a role "guest"
 * gets the label "Mitglied" in teal, because the muted colour is only for "member", and no button.
 */
@Composable
internal fun AccountRow(
    info: AccountInfo,
    name: String?,
    loading: Boolean,
    onPromote: () -> Unit,
    onRevoke: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take all width left over, which pushes the button or
        // spinner to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            if (name != null) {
                Text(
                    name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    info.userId,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFamily = FontFamily.Monospace
                    ),
                    color = ZenronexTextMuted
                )
            } else {
                // Ohne Namen wird nur die userId angezeigt.
                Text(
                    info.userId,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace
                    ),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            Spacer(Modifier.height(2.dp))
            // Only "member" is drawn muted; every other role string is drawn in teal.
            Text(
                roleLabel(info.role),
                style = MaterialTheme.typography.labelSmall,
                color = if (info.role == "member") ZenronexTextMuted else ZenronexTeal
            )
        }
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // "member" calls onPromote, while "admin" and "owner" both call onRevoke and differ
            // only in their button text.
            when (info.role) {
                "member" -> TextButton(onClick = onPromote) { Text("Admin ernennen") }
                "admin" -> TextButton(onClick = onRevoke) { Text("Entziehen") }
                "owner" -> TextButton(onClick = onRevoke) { Text("Aufheben") }
                else -> {}
            }
        }
    }
}

/**
 * A blank label shows "(ohne Label)". A null usedBy shows "Noch offen" in teal, otherwise
 * "Eingelöst von …" in muted colour.
 */
@Composable
internal fun OwnerKeyRow(info: OwnerKeyInfo) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(text = info.label.ifBlank { "(ohne Label)" }, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(2.dp))
        Text(
            text = info.usedBy?.let { "Eingelöst von $it" } ?: "Noch offen",
            style = MaterialTheme.typography.labelSmall,
            color = if (info.usedBy != null) ZenronexTextMuted else ZenronexTeal
        )
    }
}

/**
 * Any string other than "owner" or "admin", including "member" and unknown roles, maps to
 * "Mitglied".
 */
internal fun roleLabel(role: String): String = when (role) {
    "owner" -> "Hauptadmin"
    "admin" -> "Admin"
    else -> "Mitglied"
}

/**
 * Abschnitt mit Überschrift in Großbuchstaben und umrandeter Fläche
 * für den Inhalt.
 */
@Composable
internal fun RoleCard(title: String, content: @Composable () -> Unit) {
    // Kotlin's String.uppercase() does not depend on the device locale, so the heading comes out
    // the same in every locale.
    Column {
        Text(
            title.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = ZenronexTextMuted,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
        )
        Surface(
            shape = MaterialTheme.shapes.large,
            color = ZenronexSurface,
            shadowElevation = 1.dp,
            border = BorderStroke(1.dp, ZenronexBorder),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Children of content stack vertically inside 16dp padding, which is why callers pass
            // plain sequences of composables.
            Column(
                modifier = Modifier.padding(16.dp)
            ) { content() }
        }
    }
}

@Composable
internal fun RoleDivider() {
    // The padding comes before height, so the Box takes 12 + 1 + 12 = 25dp, and the background
    // fills only the inner 1dp strip.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .height(1.dp)
            .background(ZenronexBorder)
    )
}
