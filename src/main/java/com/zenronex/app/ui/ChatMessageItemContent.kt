/*
 * Renders one row of a lazy chat list by taking the message at the given index and passing it to
 * MessageBubble, together with a sender label, a highlight flag and three callback objects. The
 * callbacks are built from the shared states (messages, viewerStart, contextTarget) and from
 * scope, repo and chatId.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope

class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val isGroup: Boolean,
    private val repo: ChatRepository,
    private val highlightId: Long?,
    private val scope: CoroutineScope,
    private val chatId: String,
    private val messages: MutableState<List<ChatMessage>>,
    private val viewerStart: MutableState<Int?>,
    private val contextTarget: MutableState<ChatMessage?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        // The label is set only for other people's messages in a group, so own messages and
        // one-to-one chats get null.
        val senderName = if (isGroup && !m.mine) repo.contactName(m.senderId) else null
        // A null highlightId matches no row.
        val isHi = highlightId != null && m.id == highlightId
        // Keyed on the message, so the callback object is reused across recompositions until the
        // row shows a different message.
        val onOpen = remember(m) { ViewerStartUpdate(messages, m, viewerStart) }
        val onCtx = remember(m) { ContextTargetSetter(m, contextTarget) }
        // Keyed on all four inputs, so a new scope, repository or chat id yields a fresh handler.
        val onReact = remember(m, scope, repo, chatId) { ReactionEmojiHandler(m, scope, repo, chatId) }
        MessageBubble(
            message = m,
            label = senderName,
            repo = repo,
            highlighted = isHi,
            onOpenMedia = onOpen,
            onLongPress = onCtx,
            onQuickReact = onReact,
        )
    }
}
