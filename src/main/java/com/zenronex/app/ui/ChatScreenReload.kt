package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the chat's messages and header data on the IO dispatcher and publishes them to the screen
 * state. The avatar-share prompt is offered only in one-to-one chats, when I have a profile
 * picture, have never shared or snoozed it with this contact, and both sides have written.
 */
internal suspend fun chatScreenReload(
    isGroup: Boolean,
    repo: ChatRepository,
    chatId: String,
    messages: MutableState<List<ChatMessage>>,
    title: MutableState<String>,
    muted: MutableState<Boolean>,
    subtitle: MutableState<String>,
    contactAvatar: MutableState<String?>,
    showAvatarShare: MutableState<Boolean>,
) {
    // Read on IO, published on the caller's thread, so the screen state is never written from IO.
    class Loaded(
        val list: List<ChatMessage>, val name: String, val isMuted: Boolean, val sub: String,
        val avatar: String?, val offerShare: Boolean,
    )
    val r = withContext(Dispatchers.IO) {
        val name = repo.chatTitle(chatId)
        // Groups count the members plus me, as the group info does; one-to-one chats show the
        // contact's user ID unless it is already the title.
        val sub = if (isGroup) {
            repo.group(chatId.removePrefix("g:"))?.let { "${it.members.size + 1} Mitglieder" } ?: ""
        } else if (name != chatId) chatId else ""
        Loaded(
            repo.messages(chatId), name, repo.isMuted(chatId), sub,
            if (isGroup) null else repo.contactAvatar(chatId),
            !isGroup && repo.profileAvatar() != null &&
                repo.avatarShareState(chatId) == 0 && repo.hasBilateralExchange(chatId),
        )
    }
    messages.value = r.list
    title.value = r.name
    muted.value = r.isMuted
    subtitle.value = r.sub
    contactAvatar.value = r.avatar
    showAvatarShare.value = r.offerShare
}
