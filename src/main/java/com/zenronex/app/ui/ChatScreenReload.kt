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
    withContext(Dispatchers.IO) {
        val list = repo.messages(chatId)
        val name = repo.chatTitle(chatId)
        val isMuted = repo.isMuted(chatId)
        // Groups count the members plus me, as the group info does; one-to-one chats show the
        // contact's user ID.
        val sub = if (isGroup) {
            repo.group(chatId.removePrefix("g:"))?.let { "${it.members.size + 1} Mitglieder" } ?: ""
        } else chatId
        val avatar = if (isGroup) null else repo.contactAvatar(chatId)
        val offerShare = !isGroup && repo.profileAvatar() != null &&
            repo.avatarShareState(chatId) == 0 && repo.hasBilateralExchange(chatId)
        messages.value = list
        title.value = name
        muted.value = isMuted
        subtitle.value = sub
        contactAvatar.value = avatar
        showAvatarShare.value = offerShare
    }
}
