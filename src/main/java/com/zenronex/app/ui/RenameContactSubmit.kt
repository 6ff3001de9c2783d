/*
 * Runs the contact rename on the IO dispatcher, then calls onDismiss back on the caller's context.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatListEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RenameContactSubmit(
  private val onDismiss: () -> Unit,
  private val context: Context,
  private val entry: ChatListEntry,
  private val name: MutableState<String>,
) {
  suspend fun invoke() {
        withContext(Dispatchers.IO) {
          RenameContactSave(context, entry, name).invoke()
        }
        // Reached only if the save returns normally; an exception from it propagates and the
        // dismissal is skipped.
        onDismiss()
      }
}
