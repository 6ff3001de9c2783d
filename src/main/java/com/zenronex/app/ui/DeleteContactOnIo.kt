/*
 * Runs the repository's contact deletion for the entry's chatId on Dispatchers.IO and suspends
 * until it finishes.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the contact on the IO dispatcher. */
internal suspend fun deleteContactOnIo(
    repository: ChatRepository,
    target: ChatListEntry,
) {
    withContext(Dispatchers.IO) {
        repository.deleteContact(target.chatId)
    }
}
