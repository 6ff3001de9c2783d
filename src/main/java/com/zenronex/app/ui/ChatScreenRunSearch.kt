package com.zenronex.app.ui

/**
 * Compute search hits for the current [searchQuery] against the active
 * [chatId]. Empty when the query is blank or search-mode is off.
 */
internal suspend fun chatScreenRunSearch(
    searchMode: androidx.compose.runtime.MutableState<Boolean>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    repo: com.zenronex.app.data.ChatRepository,
    chatId: String,
    searchHits: androidx.compose.runtime.MutableState<List<Long>>,
    searchIndex: androidx.compose.runtime.MutableIntState,
) {
    val hits = if (!searchMode.value || searchQuery.value.isBlank()) emptyList()
        else chatScreenSearchInChat(repo, chatId, searchQuery)
    searchHits.value = hits
    // Starts at the last hit, e.g. 5 hits give index 4. With no hits the index is 0, which later
    // lookups treat as a miss.
    searchIndex.intValue = (hits.lastIndex).coerceAtLeast(0)
}
