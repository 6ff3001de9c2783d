package com.zenronex.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.OwnerKeyInfo
import kotlinx.coroutines.launch

/**
 * Hauptadmin-Sicht "Rollen verwalten" (opened from Settings): owns the state of
 * RoleManagementContent, loads accounts and issued keys once, and asks before a role is revoked.
 */
@Composable
internal fun RoleManagementHost(myId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { ChatRepository.get(context) }
    val error = remember { mutableStateOf<String?>(null) }
    val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val busyUserId = remember { mutableStateOf<String?>(null) }
    val keys = remember { mutableStateOf<List<OwnerKeyInfo>>(emptyList()) }
    val pendingRevoke = remember { mutableStateOf<AccountInfo?>(null) }
    val newKeyLabel = remember { mutableStateOf("") }
    val mintBusy = remember { mutableStateOf(false) }
    val mintedKey = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        loading.value = true
        reload(context, accounts, error, keys)
        loading.value = false
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        RoleManagementContent(
            onBack, error, accounts, myId, repo, query, loading, scope, context,
            busyUserId, keys, pendingRevoke, newKeyLabel, mintBusy, mintedKey,
        )(padding)
    }

    // Bestätigung vor dem Entziehen; the dialog closes before the request starts.
    pendingRevoke.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingRevoke.value = null },
            title = { Text(if (target.role == "owner") "Hauptadmin entziehen?" else "Admin entziehen?") },
            text = { Text("${target.userId} verliert damit sofort die Rolle \"${roleLabel(target.role)}\".") },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke.value = null
                    busyUserId.value = target.userId
                    scope.launch { changeRole(context, target, busyUserId, accounts, error, keys) }
                }) { Text("Entziehen") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke.value = null }) { Text("Abbrechen") }
            },
        )
    }
}
