/*
 * Gets the ChatRepository for the given context and returns its contacts list unchanged.
 */
package com.zenronex.app.ui

import android.content.Context
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.Contact

/** Loads the contacts from the repository. */
internal suspend fun loadContacts(context: Context): List<Contact> {
    val repository = ChatRepository.get(context)
    return repository.contacts()
}
