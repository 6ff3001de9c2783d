/*
 * Fills the chat list's overflow menu with three items. Each item first closes the menu through
 * menuOpen. It then either raises a dialog flag or hands control to the settings callback.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ChatListMenuContent(
    onOpenSettings: () -> Unit,
    menuOpen: MutableState<Boolean>,
    showAddContact: MutableState<Boolean>,
    showCreateGroup: MutableState<Boolean>
) {
    // Only flips state flags; showing the dialog is left to whatever reads showAddContact.
    DropdownMenuItem(text = { Text("Kontakt hinzufügen") }, onClick = { menuOpen.value = false; showAddContact.value = true })
    // Same pattern as above, for the create-group flag.
    DropdownMenuItem(text = { Text("Gruppe erstellen") }, onClick = { menuOpen.value = false; showCreateGroup.value = true })
    DropdownMenuItem(text = { Text("Einstellungen") }, onClick = { close(onOpenSettings, menuOpen) })
}

// Closes the menu before handing over to the settings screen.
private fun close(onOpenSettings: () -> Unit, menuOpen: MutableState<Boolean>) {
    menuOpen.value = false
    onOpenSettings()
}
