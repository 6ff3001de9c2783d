package com.zenronex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage

/**
 * Scroll the LazyColumn to the last message. In search mode, stay put
 * to preserve the user's search position.
 */
internal suspend fun chatScreenScrollToBottom(
    listState: LazyListState,
    messages: MutableState<List<ChatMessage>>,
    searchMode: MutableState<Boolean>,
) {
    // Empty chats and search mode both skip scrolling.
    if (messages.value.isEmpty()) return
    if (searchMode.value) return
    // Message rows are offset by two leading list items.
    listState.animateScrollToItem(messages.value.size + 2)
}
