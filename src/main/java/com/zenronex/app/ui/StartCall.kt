package com.zenronex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.zenronex.app.CallActivity
import com.zenronex.app.call.CallService
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Permissions a call needs: the microphone, plus the camera for video. */
internal fun callPermissions(video: Boolean): Array<String> =
    if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    else arrayOf(Manifest.permission.RECORD_AUDIO)

/**
 * Header call button: remembers the call type, then starts the call at once when the permissions
 * are already granted, or asks for them and lets [callPerms]' result continue.
 */
internal fun startCall(
    callPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingCallVideo: MutableState<Boolean?>,
    context: Context,
    isGroup: Boolean,
    repo: ChatRepository,
    chatId: String,
    scope: CoroutineScope,
    video: Boolean,
) {
    pendingCallVideo.value = video
    val perms = callPermissions(video)
    if (perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        launchCall(context, isGroup, repo, chatId, scope, video)
    } else {
        callPerms.launch(perms)
    }
}

/**
 * Starts the call with the chat's members (the peer, or the group's members), then the call
 * service and the call screen.
 */
internal fun launchCall(
    context: Context,
    isGroup: Boolean,
    repo: ChatRepository,
    chatId: String,
    scope: CoroutineScope,
    video: Boolean,
) {
    scope.launch {
        val members = if (isGroup) {
            withContext(Dispatchers.IO) { repo.group(chatId.removePrefix("g:"))?.members } ?: return@launch
        } else listOf(chatId)
        chatScreenBeginCall(context, chatId, members, isGroup, video)
        CallService.start(context)
        CallActivity.start(context)
    }
}
