/*
 * Starts a voice or video call for a chat by passing every argument unchanged to
 * CallManager.startCall.
 */
package com.zenronex.app.ui

import android.content.Context
import com.zenronex.app.call.CallManager

/** Wrapper around CallManager.startCall. */
internal suspend fun chatScreenBeginCall(
    context: Context,
    chatId: String,
    members: List<String>,
    isGroup: Boolean,
    video: Boolean,
) {
    CallManager.startCall(context, chatId, members, isGroup, video)
}
