package com.zenronex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository

/**
 * Compute search hits for the current [searchQuery] against the active
 * [chatId]. Empty when the query is blank or search-mode is off.
 */
internal suspend fun chatScreenRunSearch(
    searchMode: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    repo: ChatRepository,
    chatId: String,
    searchHits: MutableState<List<Long>>,
    searchIndex: MutableIntState,
) {
    val hits = if (!searchMode.value || searchQuery.value.isBlank()) emptyList()
        else chatScreenSearchInChat(repo, chatId, searchQuery)
    searchHits.value = hits
    // Starts at the last hit, e.g. 5 hits give index 4. With no hits the index is 0, which later
    // lookups treat as a miss.
    searchIndex.intValue = (hits.lastIndex).coerceAtLeast(0)
}
