/*
 * Shows the chat's dialogs, each driven by one field of ChatScreenState: non-null message fields
 * open the action and delete dialogs, and boolean flags open group info, the safety number and the
 * clear confirmation. Each handler resets its own field before running its action, so the dialog
 * disappears on the next composition. Also holds the in-list prompt that offers to share my
 * profile picture.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialoge des Chats: Aktionen einer Nachricht (lange drücken), Löschen für alle oder für mich,
 * Gruppeninfo, Sicherheitsnummer und "Verlauf löschen?". Jede Aktion schließt ihren Dialog.
 */
@Composable
internal fun ChatScreenDialogs(s: ChatScreenState, onBack: () -> Unit) {
    s.contextTarget.value?.let { m ->
        val close = { s.contextTarget.value = null }
        val own = m.reactions.firstOrNull { it.mine }?.emoji
        // Only my own messages that have a mid and are not already deleted qualify; for example,
        // an own message without a mid can only be deleted for me.
        val canDeleteForEveryone = m.mine && m.mid != null && !m.deleted
        Dialog(onDismissRequest = close) {
            MessageActionsDialogContent(
                message = m,
                onReply = { close(); s.replyTo.value = m },
                onForward = { close(); s.forwardTarget.value = m },
                onCopy = { close(); s.copy(m) },
                canDeleteForEveryone = canDeleteForEveryone,
                // Own sent messages get the choice; everything else is deleted for me only.
                onDelete = { close(); if (canDeleteForEveryone) s.deleteTarget.value = m else s.deleteLocal(m) },
                ownReaction = own,
                onReact = { e -> close(); s.react(m, e, own) },
            )
        }
    }
    // Opened only through onDelete above; either button first closes the dialog, then deletes for
    // everyone or just locally.
    s.deleteTarget.value?.let { m ->
        val close = { s.deleteTarget.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Nachricht löschen?") },
            confirmButton = { TextButton(onClick = { close(); s.deleteForEveryone(m) }) { Text("Für alle löschen") } },
            dismissButton = { TextButton(onClick = { close(); s.deleteLocal(m) }) { Text("Für mich löschen") } },
        )
    }
    if (s.showGroupInfo.value) {
        // The group id is the chat id without its prefix, so "g:abc" becomes "abc". Leaving the
        // group runs onBack and closes the chat.
        GroupInfoDialog(gid = s.chatId.removePrefix("g:"), onDismiss = { s.showGroupInfo.value = false }, onLeft = onBack)
    }
    if (s.showSafetyNumber.value) {
        SafetyNumberDialog(s.chatId, s.title.value, onDismiss = { s.showSafetyNumber.value = false })
    }
    // The confirm and cancel buttons are objects invoked in place, and both receive the
    // confirmClear flag.
    if (s.confirmClear.value) {
        AlertDialog(
            onDismissRequest = { s.confirmClear.value = false },
            title = { Text("Verlauf löschen?") },
            text = { Text("Alle Nachrichten dieses Chats werden auf diesem Gerät gelöscht.") },
            confirmButton = { ConfirmClearButton(s.scope, s.repo, s.chatId, s.confirmClear)() },
            dismissButton = { CancelClearButton(s.confirmClear)() },
        )
    }
}

/** Frage, ob das eigene Profilbild mit diesem Kontakt geteilt werden soll. */
@Composable
internal fun AvatarSharePrompt(s: ChatScreenState) {
    // The first padding lies outside the background and leaves a 6 dp gap around the card; the
    // second lies inside and insets the text. There is no bottom padding, so the button row sets
    // the lower edge.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).background(ZenronexSurface, RoundedCornerShape(14.dp))
            .padding(start = 14.dp, end = 6.dp, top = 10.dp),
    ) {
        Text(
            "Dein Profilbild mit ${s.title.value} teilen?",
            style = MaterialTheme.typography.bodyMedium, color = ZenronexTextSecondary,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The prompt hides immediately, and the snooze is stored on IO in the screen's scope.
            TextButton(onClick = {
                s.showAvatarShare.value = false
                s.scope.launch { withContext(Dispatchers.IO) { snoozeAvatarShare(s.repo, s.chatId) } }
            }) { Text("Nicht jetzt") }
            // The share button receives the same showAvatarShare flag as the dismiss button.
            ShareAvatarButton(s.scope, s.repo, s.chatId, s.showAvatarShare)()
        }
    }
}
