/*
 * Renders the role-management account list: a loading line while loading is true, otherwise a
 * search field and one row per account in filtered. Promoting a row calls grantAdmin on the IO
 * dispatcher, then on success calls reload with the shared accounts, error and keys states, and on
 * failure writes the exception text into error. Revoking only stores the account in pendingRevoke.
 * The mutable states all come from the caller, so each write here is seen by whatever else reads
 * them.
 */
package com.zenronex.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.zenronexFieldColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RoleManagementListContent(
    private val filtered: List<AccountInfo>,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val names: Map<String, String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busyUserId: MutableState<String?>,
    private val accounts: MutableState<List<AccountInfo>>,
    private val error: MutableState<String?>,
    private val keys: MutableState<List<OwnerKeyInfo>>,
    private val pendingRevoke: MutableState<AccountInfo?>,
) {
    @Composable
    operator fun invoke() {
        if (loading.value) {
            Text("Lade Konten …", color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall)
        } else {
            val colors = zenronexFieldColors()
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Suchen") },
                singleLine = true,
                colors = colors,
            )
            Spacer(Modifier.height(10.dp))
            // An empty list shows this hint, and the loop below then draws nothing.
            if (filtered.isEmpty()) {
                Text("Keine Treffer", color = ZenronexTextMuted, style = MaterialTheme.typography.bodySmall)
            }
            filtered.forEachIndexed { i, acc ->
                val name = names[acc.userId]
                // Only the row whose id equals the single tracked busyUserId is marked busy.
                val busy = busyUserId.value == acc.userId
                // Grants admin rights off the main thread, then reloads the lists or shows the failure.
                val onPromote: () -> Unit = remember(acc, scope, context) {
                    {
                        // Only one user id is tracked, so starting a second promotion moves the
                        // busy mark to that row; the first one's end leaves that mark in place.
                        busyUserId.value = acc.userId
                        scope.launch {
                            // The token is read when the click runs, not when the row is composed.
                            val authToken = RegistrationStore.authToken(context)
                            val result = withContext(Dispatchers.IO) {
                                runCatching {
                                    ZenronexApi.grantAdmin(authToken, acc.userId)
                                }
                            }
                            if (busyUserId.value == acc.userId) busyUserId.value = null
                            if (result.isSuccess) {
                                // On success, only reload receives error; this block itself does
                                // not clear it.
                                reload(context, accounts, error, keys)
                            }
                            val e = result.exceptionOrNull()
                            if (e != null) {
                                // A null message falls back to toString, so a failure never leaves
                                // the field null.
                                error.value = e.message ?: e.toString()
                            }
                        }
                    }
                }
                // No request is sent here; the account is only recorded, and the callback is
                // rebuilt only when acc changes.
                val onRevoke: () -> Unit = remember(acc) {
                    { pendingRevoke.value = acc }
                }
                AccountRow(acc, name, busy, onPromote, onRevoke)
                // Dividers go between rows only, so three rows give two dividers.
                if (i != filtered.lastIndex) {
                    RoleDivider()
                }
            }
        }
    }
}
