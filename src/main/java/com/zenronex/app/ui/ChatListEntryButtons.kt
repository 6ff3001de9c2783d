/*
 * Renders the action buttons for one chat-list entry: rename and delete appear only for entries
 * that are not groups, while the mute and clear buttons appear for every entry. Every click first
 * sets actionTarget to null. Rename and delete only store the entry in renameTarget or
 * confirmDelete, for whatever code observes those states. Mute and clear launch coroutines on the
 * supplied scope to call muteChat and clearChatHistory. ChatListMuteLabel picks the mute button's
 * text from the entry's muted flag and mutedUntil.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.zenronex.app.R
import com.zenronex.app.data.ChatListEntry
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Label of the mute action, depending on the entry's current mute state. */
@Composable
private fun ChatListMuteLabel(target: ChatListEntry) {
    Text(
        if (target.muted) {
            // A mutedUntil of Long.MAX_VALUE while muted means no end time, so the label offers
            // unmute; any other value means a timed snooze.
            if (target.mutedUntil == Long.MAX_VALUE) {
                stringResource(R.string.unmute_chat)
            } else {
                stringResource(R.string.chat_unsnooze)
            }
        } else {
            // Unmuted entries get the snooze label, which matches the eight-hour mute the button
            // applies in that case.
            stringResource(R.string.chat_snooze_action)
        },
    )
}

/** Action buttons shown for a chat-list entry. */
internal class ChatListEntryButtons(
    private val target: ChatListEntry,
    private val scope: CoroutineScope,
    private val repository: ChatRepository,
    private val actionTarget: MutableState<ChatListEntry?>,
    private val renameTarget: MutableState<ChatListEntry?>,
    private val confirmDelete: MutableState<ChatListEntry?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            if (!target.isGroup) {
                TextButton(
                    onClick = {
                        actionTarget.value = null
                        renameTarget.value = target
                    },
                ) { Text(stringResource(R.string.rename_contact)) }
            }
            // The deadline is computed at click time, before the coroutine starts; a click at
            // 1,000 ms gives 1,000 + 28,800,000 = 28,801,000.
            TextButton(
                onClick = {
                    actionTarget.value = null
                    // Muted entries are unmuted; others are muted for eight hours.
                    val newValue = if (target.muted) 0L else System.currentTimeMillis() + 8L * 3_600_000L
                    scope.launch {
                        muteChat(repository, target, newValue)
                    }
                },
            ) { ChatListMuteLabel(target) }
            TextButton(
                onClick = {
                    actionTarget.value = null
                    scope.launch {
                        // Only this call is moved to Dispatchers.IO; the mute call runs on the
                        // scope's own dispatcher.
                        withContext(Dispatchers.IO) {
                            clearChatHistory(
                                repoRef = repository,
                                target = target,
                            )
                        }
                    }
                },
            ) { Text(stringResource(R.string.main_archive)) }
            if (!target.isGroup) {
                // Nothing is deleted here; the entry is only placed in confirmDelete for an
                // observer to act on.
                TextButton(
                    onClick = {
                        confirmDelete.value = target
                        actionTarget.value = null
                    },
                ) { Text(stringResource(R.string.delete_contact), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
