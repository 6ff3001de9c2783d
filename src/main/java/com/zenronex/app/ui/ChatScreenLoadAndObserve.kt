package com.zenronex.app.ui

/**
 * Loads messages and chat info, then streams the repository's changes
 * and reloads when something in this chat shifts.
 */
internal suspend fun chatScreenLoadAndObserve(
    repo: com.zenronex.app.data.ChatRepository,
    isGroup: Boolean,
    chatId: String,
    messages: androidx.compose.runtime.MutableState<List<com.zenronex.app.data.ChatMessage>>,
    title: androidx.compose.runtime.MutableState<String>,
    muted: androidx.compose.runtime.MutableState<Boolean>,
    subtitle: androidx.compose.runtime.MutableState<String>,
    contactAvatar: androidx.compose.runtime.MutableState<String?>,
    showAvatarShare: androidx.compose.runtime.MutableState<Boolean>,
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
