/*
 * Draws a scrollable rights-management screen with a back header, an optional error line, a
 * searchable account list, a card for minting a new main-admin key, and a list of issued keys. All
 * screen state lives in MutableState holders passed into the constructor. Reading them during
 * composition makes writes from the child contents trigger a redraw here. The child contents get
 * the same holders, so the account list, minting card and key list stay in step through shared
 * state rather than callbacks.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type taking PaddingValues, so an instance can be handed over
 * wherever a composable content lambda with padding is expected.
 */
internal class RoleManagementContent(
    private val onBack: () -> Unit,
    private val errorState: MutableState<String?>,
    private val accountsState: MutableState<List<AccountInfo>>,
    private val myId: String,
    private val repo: ChatRepository,
    private val queryState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busyUserIdState: MutableState<String?>,
    private val keysState: MutableState<List<OwnerKeyInfo>>,
    private val pendingRevokeState: MutableState<AccountInfo?>,
    private val newKeyLabelState: MutableState<String>,
    private val mintBusyState: MutableState<Boolean>,
    private val mintedKeyState: MutableState<String?>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * The caller's padding is applied before verticalScroll, so the scrolling area sits inside
     * those insets instead of scrolling under them.
     */
    @Composable
    override fun invoke(padding: PaddingValues) { Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
        // ── Header ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 40dp box gives the single back glyph a larger tap target, and a tap only calls
            // onBack.
            Box(Modifier.size(40.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Text("‹", color = ZenronexTextSecondary, fontSize = 28.sp)
            }
            Text(
                "Rechteverwaltung",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // A null error hides this line, and any child that writes errorState makes its message
            // appear here on the next recomposition.
            val err = errorState.value
            if (err != null) {
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            val accounts = accountsState.value
            // Map userId → display name, recomputed only when the account list changes.
            // A name that is just the user id counts as unknown (null).
            val aliases = remember(accounts) {
                // If two accounts share a userId, associate keeps the last one's name. For
                // example, if contactName returns "u42" for id "u42", the stored alias becomes
                // null.
                accounts.associate { acc ->
                    acc.userId to if (acc.userId == myId) repo.myDisplayName()
                        else repo.contactName(acc.userId)
                }.mapValues { if (it.value == it.key) null else it.value }
            }
            // Blank query shows all accounts; otherwise match id or known name, ignoring case.
            val q = queryState.value
            // For example, q "ann" keeps userId "joann" or alias "Anna", while an account with a
            // null alias can only match on its id, because null == true is false.
            val visible = remember(accounts, q, aliases) {
                if (q.isNotBlank()) accounts.filter { a ->
                    a.userId.contains(q, ignoreCase = true) ||
                        (aliases[a.userId]?.contains(q, ignoreCase = true) == true) } else accounts
            }
            // A new RoleManagementListContent is built on each recomposition and invoked at once.
            RoleCard("Konten") {
                    // The filtered list is passed for display, while accountsState goes along so
                    // edits update the full list. The search field writes queryState, which recomputes
                    // visible on the next recomposition.
                    RoleManagementListContent(
                        filtered = visible,
                        loading = loadingState,
                        query = queryState,
                        names = aliases,
                        scope = scope,
                        context = context,
                        busyUserId = busyUserIdState,
                        accounts = accountsState,
                        error = errorState,
                        keys = keysState,
                        pendingRevoke = pendingRevokeState,
                    )()
                }
            RoleCard("Neuer Hauptadmin-Schlüssel") {
                    // MintKeyContent shares accountsState, keysState and errorState with the accounts
                    // card, so a mint can change the lists shown above and below it.
                    MintKeyContent(
                        scope = scope,
                        context = context,
                        newKeyLabel = newKeyLabelState,
                        mintBusy = mintBusyState,
                        mintedKey = mintedKeyState,
                        accounts = accountsState,
                        error = errorState,
                        keys = keysState,
                    )()
                }
            // Reading keysState here makes the issued-keys card appear as soon as the list becomes
            // non-empty, for example after a mint, and vanish when it empties.
            val keys = keysState.value
            if (keys.isNotEmpty()) {
                RoleCard("Ausgestellte Schlüssel") {
                    // The holder itself is passed rather than the list just read, so the content
                    // reads the current value itself.
                    OwnerKeysContent(keysState)()
                }
            }
            // spacedBy also puts its 16dp gap before this spacer, so the last card ends up 28dp
            // above the bottom of the scroll area.
            Spacer(Modifier.height(12.dp))
        }
    } }
}
