/*
 * Hosts one open chat. key(chatId) makes every remembered value, including the ChatScreenState,
 * start fresh when the chat changes. It registers launchers for call permissions, camera, gallery,
 * file and microphone. Effects then load and observe the chat, apply a pending share, run the
 * search and scroll to its hits, scroll to new messages, sample the recorder and mark the chat
 * read. One full-screen view is chosen by priority, and the dialogs are composed after it in every
 * case.
 */
package com.zenronex.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zenronex.app.PendingShare
import com.zenronex.app.data.AppVisibility
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.push.MessageNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ein geöffneter Chat: Kopfzeile, Nachrichten, Eingabe. Kamera, Medien-Composer, Weiterleiten
 * und Medienbetrachter ersetzen die Ansicht, solange sie offen sind; Zurück schließt sie zuerst.
 * Solange der Chat sichtbar ist, gilt er als gelesen und seine Benachrichtigung wird entfernt.
 */
@Composable
fun ChatScreen(chatId: String, onBack: () -> Unit, pendingShare: PendingShare?, onShareConsumed: () -> Unit) = key(chatId) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { ChatRepository.get(context) }
    // The state takes this composition's coroutine scope, so its launched sends are cancelled when
    // the screen leaves.
    val s = remember { ChatScreenState(context, repo, chatId, scope) }
    val listState = rememberLazyListState()

    // The result is ignored while no call is pending (pendingCallVideo null). The call starts only
    // if every requested permission was granted; an empty result map counts as refused.
    val callPerms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val video = s.pendingCallVideo.value ?: return@rememberLauncherForActivityResult
        if (res.isNotEmpty() && res.values.all { it }) launchCall(context, s.isGroup, repo, chatId, scope, video)
        else s.error.value = "Anruf nicht möglich: Berechtigung fehlt"
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) s.showCamera.value = true else s.error.value = "Kamera nicht möglich: Berechtigung fehlt"
    }
    // An empty selection from a cancelled picker is dropped inside openComposer.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { s.openComposer(it) }
    // A cancelled document pick returns null, and then nothing is sent.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(s::sendFile) }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) s.startRecording() else s.error.value = "Sprachnachricht nicht möglich: Berechtigung fehlt"
    }
    // The permission dialog is shown only when RECORD_AUDIO is not yet granted; otherwise
    // recording starts at once.
    val onMic = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            s.startRecording()
        } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Keyed on Unit, so it runs once for each chat instance created by key(chatId).
    LaunchedEffect(Unit) {
        chatScreenLoadAndObserve(repo, s.isGroup, chatId, s.messages, s.title, s.muted, s.subtitle, s.contactAvatar, s.showAvatarShare)
    }
    LaunchedEffect(pendingShare) { chatScreenApplyShare(pendingShare, onShareConsumed, context, s.composerItems, s.draft) }
    // A change of mode or query cancels the running search coroutine and starts a new one, so only
    // the latest query keeps searching.
    LaunchedEffect(s.searchMode.value, s.searchQuery.value) {
        chatScreenRunSearch(s.searchMode, s.searchQuery, repo, chatId, s.searchHits, s.searchIndex)
    }
    LaunchedEffect(s.searchIndex.intValue, s.searchHits.value) {
        chatScreenScrollToSearchHit(listState, s.searchHits, s.searchIndex, s.messages)
    }
    // Keyed on the list size, so it reacts when messages are added or removed but not when one
    // changes in place.
    LaunchedEffect(s.messages.value.size) { chatScreenScrollToBottom(listState, s.messages, s.searchMode) }
    // The sampler runs only while recording is true. When the flag turns false the effect restarts
    // and the old sampling coroutine is cancelled.
    LaunchedEffect(s.recording.value) {
        if (s.recording.value) recordingPeakSampler(s.recorder, s.livePeaks, s.recording, s.recSeconds)
    }
    // Open chat: notifications for it are suppressed, it is read (with read receipts) on opening
    // and whenever a message arrives, and its notification goes away.
    DisposableEffect(Unit) {
        AppVisibility.visibleChatId = chatId
        // On leaving, any recording in progress is cancelled and an unsent preview file is
        // deleted.
        onDispose {
            AppVisibility.visibleChatId = null
            s.recorder.cancel()
            s.recorded.value?.file?.delete()
        }
    }
    // Keyed on the id of the last message, so it runs on opening and again whenever a new message
    // becomes the last one. markRead runs on IO, and the notification is then cleared back on the
    // caller's thread; the system notification is cancelled by the id chatId.hashCode().
    LaunchedEffect(s.messages.value.lastOrNull()?.id) {
        withContext(Dispatchers.IO) { repo.markRead(chatId) }
        MessageNotifier.clear(chatId)
        context.getSystemService(NotificationManager::class.java)?.cancel(chatId.hashCode())
    }

    when {
        // The first true branch wins. For example, if the camera is open while composer items
        // exist, the camera is shown.
        s.showCamera.value -> {
            BackHandler { s.showCamera.value = false }
            // A capture closes the camera and replaces the composer items with that single item,
            // so the composer branch takes over on the next composition.
            CameraCaptureScreen(
                onCaptured = { c ->
                    s.showCamera.value = false
                    s.composerItems.value = listOf(OutgoingMedia(c.mime, c.name, c.isVideo, c.durationMs, bytes = c.bytes))
                },
                onClose = { s.showCamera.value = false },
            )
        }
        // The composer stays up while any items exist; both Back and cancel empty the list to
        // close it.
        s.composerItems.value.isNotEmpty() -> {
            BackHandler { s.composerItems.value = emptyList() }
            MediaComposer(s.composerItems.value, s.title.value, onSend = s::sendMedia, onCancel = { s.composerItems.value = emptyList() })
        }
        s.forwardTarget.value != null -> {
            // The target is read once here, so the callbacks below forward that message even after
            // forwardTarget is cleared.
            val m = s.forwardTarget.value!!
            BackHandler { s.forwardTarget.value = null }
            // Done clears the target first and then forwards to the chosen chat ids.
            ChatPickerScreen(
                title = "Weiterleiten an",
                onDone = { ids -> s.forwardTarget.value = null; s.forward(m, ids) },
                onCancel = { s.forwardTarget.value = null },
                multiSelect = true,
            )
        }
        s.viewerStart.value != null -> {
            BackHandler { s.viewerStart.value = null }
            // The viewer gets only messages with a media attachment, and initialIndex is applied
            // to that filtered list.
            MediaViewerScreen(
                items = s.messages.value.filter { it.attachment?.kind in MEDIA_KINDS },
                initialIndex = s.viewerStart.value!!,
                onClose = { s.viewerStart.value = null },
                onForward = { s.forwardTarget.value = it },
            )
        }
        else -> {
            // Back is intercepted only in search mode, where it also empties the query; otherwise
            // it goes to the outer handlers.
            BackHandler(enabled = s.searchMode.value) { s.searchMode.value = false; s.searchQuery.value = "" }
            ChatScreenBody(s, listState, onBack, callPerms, onMic) {
                with(AttachMenuContent(context, cameraPermission, mediaPicker, filePicker, s.attachMenu, s.showCamera)) { invoke() }
            }
        }
    }
    // Composed after the when, so the dialogs appear over whichever view is showing.
    ChatScreenDialogs(s, onBack)
}
