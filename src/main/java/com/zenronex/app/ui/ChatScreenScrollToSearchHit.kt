package com.zenronex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage

/**
 * Scroll the list to the current search hit's row.
 *
 * Looks up the message id at `searchIndex` in `searchHits`, finds its
 * row position in `messages`, and animates the LazyColumn there.
 * No-ops if either lookup misses.
 */
internal suspend fun chatScreenScrollToSearchHit(
    listState: LazyListState,
    searchHits: MutableState<List<Long>>,
    searchIndex: MutableIntState,
    messages: MutableState<List<ChatMessage>>,
) {
    // An index outside the hit list, such as 0 with no hits, returns without scrolling.
    val targetId = searchHits.value.getOrNull(searchIndex.intValue) ?: return
    val rowIndex = messages.value.indexOfFirst { it.id == targetId }
    // Hits not among the loaded messages are skipped; row 3 scrolls to item 5.
    if (rowIndex >= 0) listState.animateScrollToItem(rowIndex + 2)
}
