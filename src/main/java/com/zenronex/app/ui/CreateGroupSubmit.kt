/*
 * Runs group creation on the IO dispatcher. Back on the caller's context, it clears the busy flag
 * and then either calls onDismiss or stores an error text.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateGroupSubmit(
  private val context: Context,
  private val selected: SnapshotStateList<String>,
  private val name: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val onDismiss: () -> Unit,
  private val error: MutableState<String>,
) {
  suspend fun invoke() {
        val result =
            withContext(Dispatchers.IO) {
              // runCatching sits inside withContext, so a failure comes back as a Result and the
              // busy reset below still runs.
              runCatching {
                val repo = ChatRepository.get(context)
                repo.createGroup(name.value, selected.toList())
              }
            }
        // The flag is cleared before branching, so the button leaves its busy label on both
        // success and failure.
        busy.value = false
        result
            .onSuccess {
              onDismiss()
            }
            .onFailure {
              // Falls back to toString when the exception has no message.
              error.value = it.message ?: it.toString()
            }
      }
}
