/*
 * A reusable callback that, when invoked, makes the captured entry the current action target.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatListEntry

internal class SetActionTargetAction(private val entry: ChatListEntry, private val actionTarget: MutableState<ChatListEntry?>) : () -> Unit {
    override fun invoke() { actionTarget.value = entry }
}
