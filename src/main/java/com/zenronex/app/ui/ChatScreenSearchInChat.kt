package com.zenronex.app.ui

/** IO-dispatcher hop for the in-chat search query. */
internal suspend fun chatScreenSearchInChat(
    repo: com.zenronex.app.data.ChatRepository,
    chatId: String,
    searchQuery: androidx.compose.runtime.MutableState<String>,
): List<Long> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    // The query is read once here; later edits need another call.
    repo.searchInChat(chatId, searchQuery.value)
}
