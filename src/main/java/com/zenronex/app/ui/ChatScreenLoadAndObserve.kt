package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository

/**
 * Loads messages and chat info, then streams the repository's changes
 * and reloads when something in this chat shifts.
 */
internal suspend fun chatScreenLoadAndObserve(
    repo: ChatRepository,
    isGroup: Boolean,
    chatId: String,
    messages: MutableState<List<ChatMessage>>,
    title: MutableState<String>,
    muted: MutableState<Boolean>,
    subtitle: MutableState<String>,
    contactAvatar: MutableState<String?>,
    showAvatarShare: MutableState<Boolean>,
) {
    // Loads once before collecting, so the screen fills even when no change is ever emitted.
    chatScreenReload(isGroup, repo, chatId, messages, title, muted, subtitle, contactAvatar, showAvatarShare)
    // Suspends until the caller's coroutine is cancelled; changes for other chats are ignored.
    repo.changes.collect { changed ->
        if (changed == chatId) {
            chatScreenReload(isGroup, repo, chatId, messages, title, muted, subtitle, contactAvatar, showAvatarShare)
        }
    }
}
