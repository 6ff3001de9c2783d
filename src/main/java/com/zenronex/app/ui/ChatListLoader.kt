package com.zenronex.app.ui

import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lädt die Chatliste auf dem IO-Dispatcher.
internal fun chatListLoader(repo: ChatRepository): suspend () -> List<ChatListEntry> =
    { withContext(Dispatchers.IO) { repo.chatList() } }
