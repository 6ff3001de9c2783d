/*
 * Saves a new contact name for the entry's chat through the repository.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository

class RenameContactSave(
  private val context: Context,
  private val entry: ChatListEntry,
  private val name: MutableState<String>,
) {
  /**
   * Does not switch dispatchers itself; RenameContactSubmit calls it inside Dispatchers.IO.
   */
  suspend fun invoke() {
          ChatRepository.get(context).renameContact(
            entry.chatId,
            name.value,
          )
      }
}
