package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

// Lädt bei jedem Wert des Flows die Chatliste auf dem IO-Dispatcher neu.
internal class ChatListCollector(
    private val repo: ChatRepository,
    private val list: MutableState<List<ChatListEntry>>,
) : FlowCollector<String> {
    /**
     * The emitted value is ignored; each emission, even a repeated one, triggers a full reload.
     */
    override suspend fun emit(value: String) {
        list.value = withContext(Dispatchers.IO) { repo.chatList() }
    }
}
