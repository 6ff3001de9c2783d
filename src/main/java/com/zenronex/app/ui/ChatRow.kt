/*
 * Draws one row of the chat list and the divider under it, then wraps that row as a list row that
 * opens its chat. ChatRow builds a Row whose whole padded area takes taps and long presses. Inside
 * it are the avatar, a text column with title and time on top, and the last message, the muted
 * mark and the unread badge below. After the Row comes a separate 1 dp divider, so each call adds
 * two children to the caller's layout. ChatListRow remembers its click action keyed on the
 * callback and the entry, so the action is rebuilt only when one of them changes.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.ui.components.Avatar
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/**
 * One chat in the list: avatar, title, last message, time, unread badge and a mark for muted
 * chats. A tap runs [onClick], a long press [onLongPress].
 */
@Composable
fun ChatRow(entry: ChatListEntry, onClick: () -> Unit, onLongPress: () -> Unit) {
    // combinedClickable comes before padding, so the padding area also reacts to taps and long
    // presses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Groups always pass null instead of their avatar.
        Avatar(entry.title, if (entry.isGroup) null else entry.avatar, 48.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column all the width left after the 48 dp avatar and the 14 dp
        // spacer, so its texts ellipsize within that space.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The time is unweighted and measured first; the weighted title gets only the
                // remaining width, so a long title is cut to one line and the time stays whole.
                Text(
                    entry.title,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // With no lastAt there is no time text. The colour follows the unread count: 3
                // unread shows teal, 0 shows the muted colour.
                entry.lastAt?.let {
                    Text(
                        msgTime(it),
                        color = if (entry.unread > 0) ZenronexTeal else ZenronexTextMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null last message becomes an empty string, so the second line is still laid
                // out.
                Text(
                    entry.lastMessage.orEmpty(),
                    color = ZenronexTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (entry.muted) {
                    // The label sits right after the message text with no spacer; only the badge
                    // below adds its own 6 dp gap.
                    Text("stumm", color = ZenronexTextMuted, style = MaterialTheme.typography.labelSmall)
                }
                // The badge appears only for counts above zero and shows the plain number, so 120
                // shows as "120".
                if (entry.unread > 0) {
                    Spacer(Modifier.width(6.dp))
                    // Muted chats keep their count but in the muted colour.
                    Box(
                        Modifier
                            .background(if (entry.muted) ZenronexTextMuted else ZenronexTeal, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            entry.unread.toString(),
                            color = ZenronexSurface,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
    // The divider is a sibling of the Row, not part of it. Its 82 dp start inset is 20 dp row
    // padding plus the 48 dp avatar plus the 14 dp spacer, so it begins under the text column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 82.dp)
            .height(1.dp)
            .background(ZenronexBorder),
    )
}

/** [ChatRow] whose tap opens the entry's chat. */
@Composable
fun ChatListRow(entry: ChatListEntry, onOpenChat: (String) -> Unit, onLongPress: () -> Unit) =
    ChatRow(entry, remember(onOpenChat, entry) { OpenChatAction(onOpenChat, entry) }, onLongPress)
