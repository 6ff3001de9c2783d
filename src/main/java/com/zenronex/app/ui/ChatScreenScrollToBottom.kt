package com.zenronex.app.ui

/**
 * Scroll the LazyColumn to the last message. In search mode, stay put
 * to preserve the user's search position.
 */
internal suspend fun chatScreenScrollToBottom(
    listState: androidx.compose.foundation.lazy.LazyListState,
    messages: androidx.compose.runtime.MutableState<List<com.zenronex.app.data.ChatMessage>>,
    searchMode: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Empty chats and search mode both skip scrolling.
    if (messages.value.isEmpty()) return
    if (searchMode.value) return
    // Message rows are offset by two leading list items.
    listState.animateScrollToItem(messages.value.size + 2)
}
