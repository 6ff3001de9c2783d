/*
 * Renders the row for items[itemIndex]. A tap passes the entry's chatId to onOpenChat, and a long
 * press stores the entry in actionTarget.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenronex.app.data.ChatListEntry

@Composable
fun LazyItemScope.ChatListItemContent(
    items: List<ChatListEntry>,
    onOpenChat: (String) -> Unit,
    actionTarget: MutableState<ChatListEntry?>,
    itemIndex: Int
) {
    // An itemIndex outside items throws here.
    val entry = items[itemIndex]
    // remember rebuilds each callback object only when one of its keys changes.
    ChatRow(
        entry = entry,
        onClick = remember(onOpenChat, entry) { OpenChatAction(onOpenChat, entry) },
        onLongPress = remember(entry) { SetActionTargetAction(entry, actionTarget) }
    )
}
