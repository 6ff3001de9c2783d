/*
 * Runs the repository's in-chat search on the IO dispatcher and returns the ids of matching
 * messages.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** IO-dispatcher hop for the in-chat search query. */
internal suspend fun chatScreenSearchInChat(
    repo: ChatRepository,
    chatId: String,
    searchQuery: MutableState<String>,
): List<Long> = withContext(Dispatchers.IO) {
    // The query is read from the state when this IO block runs, not when the function is called.
    repo.searchInChat(chatId, searchQuery.value)
}
