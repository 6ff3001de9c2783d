package com.zenronex.app.ui

/**
 * Scroll the list to the current search hit's row.
 *
 * Looks up the message id at `searchIndex` in `searchHits`, finds its
 * row position in `messages`, and animates the LazyColumn there.
 * No-ops if either lookup misses.
 */
internal suspend fun chatScreenScrollToSearchHit(
    listState: androidx.compose.foundation.lazy.LazyListState,
    searchHits: androidx.compose.runtime.MutableState<List<Long>>,
    searchIndex: androidx.compose.runtime.MutableIntState,
    messages: androidx.compose.runtime.MutableState<List<com.zenronex.app.data.ChatMessage>>,
) {
    // An index outside the hit list, such as 0 with no hits, returns without scrolling.
    val targetId = searchHits.value.getOrNull(searchIndex.intValue) ?: return
    val rowIndex = messages.value.indexOfFirst { it.id == targetId }
    // Hits not among the loaded messages are skipped; row 3 scrolls to item 5.
    if (rowIndex >= 0) listState.animateScrollToItem(rowIndex + 2)
}
