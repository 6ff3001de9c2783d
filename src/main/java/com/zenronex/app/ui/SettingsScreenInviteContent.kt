package com.zenronex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Renders the invite section by role: null shows a loading hint, "member" shows the owner-key
 * claim form, and any other non-null value shows the invite generator. Only "owner" gets the
 * Hauptadmin wording and the role-management entry.
 */
@androidx.compose.runtime.Composable
internal fun SettingsScreenInviteContent(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    role: androidx.compose.runtime.MutableState<String?>,
    claimKey: androidx.compose.runtime.MutableState<String>,
    adminBusy: androidx.compose.runtime.MutableState<Boolean>,
    adminError: androidx.compose.runtime.MutableState<String?>,
    lastInvite: androidx.compose.runtime.MutableState<String?>,
    showRoleManagement: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Role is still being loaded
    if (role.value == null) {
        androidx.compose.material3.Text(
            text = "Lade Rolle …",
            color = com.zenronex.app.ui.theme.ZenronexTextSecondary,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
    } else if (role.value == "member") {
        androidx.compose.material3.Text(
            text = "Als Admin oder Hauptadmin kannst du Invite-Codes erzeugen. Ein Hauptadmin muss dir dafür entweder die Admin-Rolle geben, oder du löst hier einen Hauptadmin-Schlüssel ein.",
            color = com.zenronex.app.ui.theme.ZenronexTextSecondary,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(10.dp))
        // Editing the key clears any earlier error so a stale message doesn't stay next to new
        // input. The field is locked while a request runs.
        androidx.compose.material3.OutlinedTextField(
            value = claimKey.value,
            onValueChange = { next ->
                claimKey.value = next
                adminError.value = null
            },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            enabled = !adminBusy.value,
            label = { androidx.compose.material3.Text("Hauptadmin-Schlüssel") },
            singleLine = true,
            colors = com.zenronex.app.ui.theme.zenronexFieldColors(),
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(10.dp))
        // The busy flag is set before the coroutine is launched, so the next recomposition
        // disables both the field and the button and a second tap cannot start another claim.
        androidx.compose.material3.Button(
            onClick = {
                adminBusy.value = true
                adminError.value = null
                scope.launch {
                    ClaimKeyAction(context, claimKey, adminBusy, role, adminError)()
                }
            },
            enabled = claimKey.value.isNotBlank() && !adminBusy.value,
            shape = androidx.compose.material3.MaterialTheme.shapes.medium,
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = com.zenronex.app.ui.theme.ZenronexTeal,
                contentColor = com.zenronex.app.ui.theme.ZenronexSurface,
            ),
            content = {
                with(ClaimButtonContent(adminBusy)) { invoke() }
            },
        )
    } else {
        // Every role other than null, "member" and "owner" falls into this branch and reads as
        // Admin.
        androidx.compose.material3.Text(
            text = if (role.value == "owner") {
                "Du bist Hauptadmin — erzeuge einen Code und teile ihn direkt."
            } else {
                "Du bist Admin — erzeuge einen Code und teile ihn direkt."
            },
            color = com.zenronex.app.ui.theme.ZenronexTextSecondary,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(10.dp))
        // The busy flag is set synchronously for the same reason as the claim button: it blocks a
        // second create request while one is in flight.
        androidx.compose.material3.Button(
            onClick = {
                adminBusy.value = true
                adminError.value = null
                scope.launch {
                    CreateInviteAction(context, adminBusy, lastInvite, adminError)()
                }
            },
            enabled = !adminBusy.value,
            shape = androidx.compose.material3.MaterialTheme.shapes.medium,
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = com.zenronex.app.ui.theme.ZenronexTeal,
                contentColor = com.zenronex.app.ui.theme.ZenronexSurface,
            ),
            content = {
                with(InviteButtonContent(adminBusy)) { invoke() }
            },
        )
        // The state is read once into a local so the null check smart-casts, and both button
        // lambdas capture this same code.
        val inviteCode = lastInvite.value
        if (inviteCode != null) {
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(12.dp))
            androidx.compose.material3.Text(
                text = "Neuer Invite-Code",
                color = com.zenronex.app.ui.theme.ZenronexTextMuted,
                style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
            )
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
            androidx.compose.material3.Text(
                text = inviteCode,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                ),
            )
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
            // Share wraps the code in a chooser. Copy does nothing if the clipboard service comes
            // back null.
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
                content = {
                    androidx.compose.material3.TextButton(
                        onClick = {
                            val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
                            intent.type = "text/plain"
                            intent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                "Dein Wspr-Invite-Code:\n\n${inviteCode}\n\nGib ihn bei der Registrierung in Wspr ein.",
                            )
                            try {
                                // Any failure to start the chooser, such as no app handling
                                // ACTION_SEND, is swallowed, so the tap does nothing instead of
                                // crashing.
                                context.startActivity(
                                    android.content.Intent.createChooser(
                                        intent,
                                        "Invite teilen",
                                    ),
                                )
                            } catch (ignored: Throwable) {
                            }
                        },
                        content = {
                            androidx.compose.material3.Text("Teilen")
                        },
                    )
                    androidx.compose.material3.TextButton(
                        onClick = {
                            context.getSystemService(android.content.ClipboardManager::class.java)
                                ?.setPrimaryClip(
                                    android.content.ClipData.newPlainText(
                                        "Wspr-Invite",
                                        inviteCode,
                                    ),
                                )
                        },
                        content = {
                            androidx.compose.material3.Text("Kopieren")
                        },
                    )
                },
            )
        }
        // Only the owner may open role management. Admins can create invites but never see this
        // entry.
        if (role.value == "owner") {
            com.zenronex.app.ui.SettingsDivider()
            androidx.compose.material3.TextButton(
                onClick = { showRoleManagement.value = true },
                content = {
                    androidx.compose.material3.Text("Rollen verwalten")
                },
            )
        }
    }
    // This sits outside the role branches, so an error from either the claim or the create request
    // shows under whichever view is current.
    val error = adminError.value
    if (error != null) {
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
        androidx.compose.material3.Text(
            text = error,
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
    }
}
