/*
 * Creates a group from the current name and selection, and returns any thrown exception as a
 * failed Result.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenronex.app.data.ChatRepository

class CreateGroupRequest(
  private val context: Context,
  private val selected: SnapshotStateList<String>,
  private val name: MutableState<String>,
) {
  suspend fun invoke(): Result<String> =
                runCatching {
              val repo = ChatRepository.get(context)
              // toList copies the selection, so later edits to the snapshot list do not reach the
              // repository call.
              repo.createGroup(name.value, selected.toList())
            }
}
