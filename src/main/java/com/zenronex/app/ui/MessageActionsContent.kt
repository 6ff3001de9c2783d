/*
 * Builds the body of a message's action sheet as a Compose column. When the message has a mid, a
 * row of quick-reaction emoji and a divider come first, followed by the action rows, each drawn by
 * ActionRow. Every row only calls the callback it was given, so the caller does the actual reply,
 * forward, copy, delete or reaction work and supplies ownReaction.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.R
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexTealSoft
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/** Schnellreaktionen in der Reaktionsleiste des Aktionsdialogs. */
internal val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * Inhalt des Aktionsdialogs einer Nachricht: eine Reaktionsleiste ganz oben,
 * darunter die Aktionen (Antworten, Weiterleiten, Kopieren, Löschen).
 */
@Composable
fun MessageActionsContent(
    message: ChatMessage,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    canDeleteForEveryone: Boolean,
    onDelete: () -> Unit,
    ownReaction: String?,
    onReact: (String) -> Unit
) {
    Column(modifier = Modifier.padding(vertical = 12.dp)) {
        // Reaktionsleiste — nur für Nachrichten mit mid.
        if (message.mid != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each of the six emoji gets a 42 dp circular tap target. A tap calls onReact with
                // that emoji even when it is already selected, so undoing a reaction is up to the
                // caller.
                QUICK_REACTIONS.forEach { emoji ->
                    val selected = emoji == ownReaction
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .background(
                                if (selected) ZenronexTealSoft else Color.Transparent,
                                CircleShape
                            )
                            .clickable { onReact(emoji) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = emoji, fontSize = 22.sp)
                    }
                }
            }
            // This 1 dp line in the border color separates reactions from actions. It sits inside
            // the mid check, so it disappears together with the reaction row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .height(1.dp)
                    .background(ZenronexBorder)
            )
        }
        // Replying needs a mid, the same condition as the reaction bar. Forward and delete have no
        // condition and are always listed.
        if (message.mid != null) {
            ActionRow(R.drawable.ic_back, "Antworten", onReply)
        }
        ActionRow(R.drawable.ic_send, "Weiterleiten", onForward)
        // isNotBlank hides the copy row for an empty body and for one made only of whitespace.
        if (message.body.isNotBlank()) {
            ActionRow(R.drawable.ic_file, "Text kopieren", onCopy)
        }
        // canDeleteForEveryone only changes the label, "Löschen" when true and "Für mich löschen"
        // when false. The same onDelete runs either way, so the caller decides the scope. This is
        // the only row passed danger = true.
        ActionRow(
            R.drawable.ic_close,
            if (canDeleteForEveryone) "Löschen" else "Für mich löschen",
            onDelete,
            true
        )
    }
}

/** Eine Aktionszeile: Symbol und Beschriftung, bei [danger] in der Fehlerfarbe. */
@Composable
private fun ActionRow(icon: Int, label: String, onClick: () -> Unit, danger: Boolean = false) {
    // With danger the error color tints both icon and label. Otherwise the label uses onSurface
    // and the icon ZenronexTextSecondary.
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // clickable comes before padding, so the padded area around icon and label also reacts to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = if (danger) color else ZenronexTextSecondary,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(14.dp))
        Text(text = label, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}
