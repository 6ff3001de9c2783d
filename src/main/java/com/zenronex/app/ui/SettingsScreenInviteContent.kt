/*
 * Renders the invite part of the settings screen as one of three branches chosen by role.value: a
 * loading note while it is null, a key-redemption form for "member", and an invite generator for
 * any other value. Every piece of state is a MutableState holder supplied by the caller, so this
 * composable reads and writes them directly and recomposes when they change. Each action button
 * sets adminBusy to true and clears adminError, then launches an action object in the caller's
 * scope that receives the same holders. An error message, if present, is shown below whichever
 * branch is active.
 */
package com.zenronex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.zenronexFieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns nothing; results come back only through the holders passed on to ClaimKeyAction and
 * CreateInviteAction, so the caller must keep them alive across recompositions.
 */
@Composable
internal fun SettingsScreenInviteContent(
    scope: CoroutineScope,
    context: Context,
    role: MutableState<String?>,
    claimKey: MutableState<String>,
    adminBusy: MutableState<Boolean>,
    adminError: MutableState<String?>,
    lastInvite: MutableState<String?>,
    showRoleManagement: MutableState<Boolean>,
) {
    // Role is still being loaded
    if (role.value == null) {
        Text(
            text = "Lade Rolle …",
            color = ZenronexTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    } else if (role.value == "member") {
        // In the "member" branch, redeeming a key is the only step this screen offers toward a
        // higher role.
        Text(
            text = "Als Admin oder Hauptadmin kannst du Invite-Codes erzeugen. Ein Hauptadmin muss dir dafür entweder die Admin-Rolle geben, oder du löst hier einen Hauptadmin-Schlüssel ein.",
            color = ZenronexTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Every keystroke also clears adminError, so a message from a failed claim disappears once
        // the user edits the key. The field is disabled while busy, so the key cannot change while
        // a claim runs.
        OutlinedTextField(
            value = claimKey.value,
            onValueChange = { next ->
                claimKey.value = next
                adminError.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !adminBusy.value,
            label = { Text("Hauptadmin-Schlüssel") },
            singleLine = true,
            colors = zenronexFieldColors(),
        )
        Spacer(modifier = Modifier.height(10.dp))
        // adminBusy is set before launch, so the next recomposition disables the button and a
        // second tap cannot start a parallel claim. The button also stays disabled for a blank key
        // such as "   ". Nothing here sets adminBusy back to false, so unless the launched action
        // resets it, the form stays disabled.
        Button(
            onClick = {
                adminBusy.value = true
                adminError.value = null
                scope.launch {
                    ClaimKeyAction(context, claimKey, adminBusy, role, adminError)()
                }
            },
            enabled = claimKey.value.isNotBlank() && !adminBusy.value,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = ZenronexTeal,
                contentColor = ZenronexSurface,
            ),
            content = {
                with(ClaimButtonContent(adminBusy)) { invoke() }
            },
        )
    } else {
        // Any non-null role other than "member" lands here; only "owner" gets the owner wording,
        // and every other value, including unknown strings, gets the admin text.
        Text(
            text = if (role.value == "owner") {
                "Du bist Hauptadmin — erzeuge einen Code und teile ihn direkt."
            } else {
                "Du bist Admin — erzeuge einen Code und teile ihn direkt."
            },
            color = ZenronexTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Uses the same busy guard as the claim button but needs no input, so it is enabled
        // whenever no action is running.
        Button(
            onClick = {
                adminBusy.value = true
                adminError.value = null
                scope.launch {
                    CreateInviteAction(context, adminBusy, lastInvite, adminError)()
                }
            },
            enabled = !adminBusy.value,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = ZenronexTeal,
                contentColor = ZenronexSurface,
            ),
            content = {
                with(InviteButtonContent(adminBusy)) { invoke() }
            },
        )
        // Reading lastInvite into a local lets the null check smart-cast it, and the share and
        // copy lambdas capture this value.
        val inviteCode = lastInvite.value
        if (inviteCode != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Neuer Invite-Code",
                color = ZenronexTextMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = inviteCode,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontFamily = FontFamily.Monospace,
                ),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Share and copy both use the captured code. getSystemService may return null, and the
            // safe call then skips copying without feedback.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                content = {
                    TextButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "text/plain"
                            intent.putExtra(
                                Intent.EXTRA_TEXT,
                                "Dein Wspr-Invite-Code:\n\n${inviteCode}\n\nGib ihn bei der Registrierung in Wspr ein.",
                            )
                            try {
                                // Any Throwable from starting the chooser is caught and ignored,
                                // so a failed share has no visible effect and adminError is not
                                // set.
                                context.startActivity(
                                    Intent.createChooser(
                                        intent,
                                        "Invite teilen",
                                    ),
                                )
                            } catch (ignored: Throwable) {
                            }
                        },
                        content = {
                            Text("Teilen")
                        },
                    )
                    TextButton(
                        onClick = {
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(
                                    ClipData.newPlainText(
                                        "Wspr-Invite",
                                        inviteCode,
                                    ),
                                )
                        },
                        content = {
                            Text("Kopieren")
                        },
                    )
                },
            )
        }
        // Only "owner" sees role management; the button just sets showRoleManagement, leaving the
        // caller to react to it.
        if (role.value == "owner") {
            SettingsDivider()
            TextButton(
                onClick = { showRoleManagement.value = true },
                content = {
                    Text("Rollen verwalten")
                },
            )
        }
    }
    // Placed outside the role branches, so errors from either action appear in every branch, even
    // while the role is still null.
    val error = adminError.value
    if (error != null) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
