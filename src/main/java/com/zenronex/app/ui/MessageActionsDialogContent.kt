/*
 * Wraps the message action list in a rounded Surface for use as dialog content, passing every
 * argument through unchanged.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.ui.theme.ZenronexSurface

@Composable
internal fun MessageActionsDialogContent(
    message: ChatMessage, onReply: () -> Unit, onForward: () -> Unit, onCopy: () -> Unit,
    canDeleteForEveryone: Boolean, onDelete: () -> Unit, ownReaction: String?,
    onReact: (String) -> Unit
) = Surface(shape = RoundedCornerShape(18.dp), color = ZenronexSurface) {
    // Arguments are positional, so their order must match MessageActionsContent's parameters; the
    // callbacks share a type, so a swap would still compile.
    MessageActionsContent(
        message, onReply, onForward, onCopy, canDeleteForEveryone,
        onDelete, ownReaction, onReact
    )
}
