/*
 * Shows the mute action's label in teal. It offers to unmute when the target is already muted and
 * to mute otherwise.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.ui.theme.ZenronexTeal

@Composable
internal fun RowScope.MuteButtonLabel(target: ChatListEntry) {
    Text(if (target.muted) "Stummschaltung aufheben" else "8 Stunden stumm", color = ZenronexTeal)
}
