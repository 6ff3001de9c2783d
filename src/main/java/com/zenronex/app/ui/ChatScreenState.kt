/*
 * Holds one chat's MutableStates, which are handed field by field to the screen pieces and helper
 * functions; those write back into them. The send actions follow one order: clear the error, set
 * sending, take any pending reply, then launch the helper in the screen's scope. The voice actions
 * move through startRecording, then stop or discard, and then send or discard the preview, using
 * recording and recorded as the two stages.
 */
package com.zenronex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.ReplyRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of one open chat, held as the MutableStates the chat pieces take, plus the actions of the
 * input bar, the voice recorder and the message dialogs. Errors go to [error] (blank = none).
 */
internal class ChatScreenState(
    val context: Context,
    val repo: ChatRepository,
    val chatId: String,
    val scope: CoroutineScope,
) {
    /**
     * Group chats are recognised only by the prefix, so "g:42" is a group and "42" is not.
     */
    val isGroup = chatId.startsWith("g:")
    val messages = mutableStateOf<List<ChatMessage>>(emptyList())
    val title = mutableStateOf("")
    val subtitle = mutableStateOf("")
    val muted = mutableStateOf(false)
    val contactAvatar = mutableStateOf<String?>(null)
    val showAvatarShare = mutableStateOf(false)
    val searchMode = mutableStateOf(false)
    val searchQuery = mutableStateOf("")
    /**
     * Holds message ids; searchIndex is a position in this list, not in messages.
     */
    val searchHits = mutableStateOf<List<Long>>(emptyList())
    val searchIndex = mutableIntStateOf(0)
    val showGroupInfo = mutableStateOf(false)
    val showSafetyNumber = mutableStateOf(false)
    val headerMenu = mutableStateOf(false)
    val confirmClear = mutableStateOf(false)
    /**
     * A null value means no call is waiting for permission; true or false records whether the
     * pending call is video.
     */
    val pendingCallVideo = mutableStateOf<Boolean?>(null)
    /**
     * null while the media viewer is closed; otherwise the start position within the media-only
     * list.
     */
    val viewerStart = mutableStateOf<Int?>(null)
    val contextTarget = mutableStateOf<ChatMessage?>(null)
    val replyTo = mutableStateOf<ChatMessage?>(null)
    val forwardTarget = mutableStateOf<ChatMessage?>(null)
    val deleteTarget = mutableStateOf<ChatMessage?>(null)
    val draft = mutableStateOf("")
    val sending = mutableStateOf(false)
    val error = mutableStateOf("")
    val composerItems = mutableStateOf<List<OutgoingMedia>>(emptyList())
    val attachMenu = mutableStateOf(false)
    val showCamera = mutableStateOf(false)
    /**
     * One recorder serves the whole lifetime of this chat's state.
     */
    val recorder = VoiceRecorder(context)
    val recording = mutableStateOf(false)
    val livePeaks = mutableStateOf<List<Int>>(emptyList())
    val recSeconds = mutableIntStateOf(0)
    /**
     * The finished note waiting in the preview; null when there is nothing to preview.
     */
    val recorded = mutableStateOf<VoiceRecorder.Recording?>(null)

    /** The pending reply as a reference, cleared once taken. */
    private fun takeReply(): ReplyRef? {
        // Clearing replyTo here attaches the reply to exactly one send.
        val quote = replyTo.value?.let { replyRefOf(repo, it) }
        replyTo.value = null
        return quote
    }

    /**
     * Falls back to toString() when the throwable has no message.
     */
    private fun fail(e: Throwable) { error.value = e.message ?: e.toString() }

    fun sendText() {
        val text = draft.value
        // Blank drafts such as "   " are ignored and the draft is left as typed.
        if (text.isBlank()) return
        sending.value = true
        error.value = ""
        // The field empties before the send finishes; sendDraft also receives draft, sending and
        // error to write back.
        draft.value = ""
        val quote = takeReply()
        scope.launch { sendDraft(repo, chatId, text, quote, sending, draft, error) }
    }

    /** Sends the captioned gallery or camera items from the composer. */
    fun sendMedia(list: List<CaptionedMedia>) {
        // The composer closes at once, before the send runs.
        composerItems.value = emptyList()
        sending.value = true
        error.value = ""
        val quote = takeReply()
        scope.launch { sendComposed(list, repo, chatId, quote, context, sending, error) }
    }

    /** Loads the picked gallery items into the composer. */
    fun openComposer(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // The composer opens only after the items are read on IO.
        scope.launch { composerItems.value = withContext(Dispatchers.IO) { chatScreenMediaFromUris(context, uris) } }
    }

    /** Sends a picked document, audio or other file as a file attachment. */
    fun sendFile(uri: Uri) {
        error.value = ""
        scope.launch {
            val picked = withContext(Dispatchers.IO) { resolvePicked(context, uri) }
            // An unreadable file sets only the error; sending is never raised.
            if (picked == null) {
                error.value = "Datei konnte nicht gelesen werden"
                return@launch
            }
            // sending is raised only after the file has been read, and the reply is taken at that
            // point, not when the picker returned.
            sending.value = true
            sendBytes(repo, chatId, "file", picked.mime, picked.name, picked.bytes, 0L, "", takeReply(),
                emptyList(), sending, error)
        }
    }

    fun startRecording() {
        error.value = ""
        recSeconds.intValue = 0
        // recording becomes true only if the recorder reports a successful start.
        if (recorder.start()) recording.value = true
        else error.value = "Aufnahme konnte nicht gestartet werden"
    }

    /** Ends the recording and keeps it for the preview; too short a note is dropped. */
    fun stopRecording() {
        recording.value = false
        recorded.value = recorder.stop()
        if (recorded.value == null) error.value = "Aufnahme zu kurz oder leer"
    }

    /**
     * Cancels the recording in progress; nothing is kept for a preview.
     */
    fun discardRecording() {
        recording.value = false
        recorder.cancel()
    }

    fun discardPreview() {
        // The file is deleted before the reference is dropped, since after that it could no longer
        // be reached.
        recorded.value?.file?.delete()
        recorded.value = null
    }

    fun sendRecording() {
        // The preview is cleared first, so a second tap finds null and sends nothing more.
        val rec = recorded.value ?: return
        recorded.value = null
        sending.value = true
        error.value = ""
        // replyTo is passed as state to sendVoicePreview instead of being taken here.
        scope.launch { sendVoicePreview(rec, error, repo, scope, replyTo, sending, chatId) }
    }

    fun copy(m: ChatMessage) {
        // The clip carries the label "Nachricht"; if no clipboard service is returned, nothing is
        // copied.
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Nachricht", m.body))
    }

    fun react(m: ChatMessage, emoji: String, own: String?) {
        // Messages without a mid cannot be reacted to.
        val mid = m.mid ?: return
        // Tapping my current reaction again removes it.
        scope.launch { SetReactionAction(repo, chatId, mid, if (emoji == own) "" else emoji)(this) }
    }

    fun deleteForEveryone(m: ChatMessage) {
        // A local holder collects the failure text, which is copied into error after the action
        // returns.
        val failed = mutableStateOf<String?>(null)
        scope.launch { DeleteForEveryoneAction(repo, m, failed)(this); failed.value?.let { error.value = it } }
    }

    fun deleteLocal(m: ChatMessage) {
        // Any failure of the local delete ends up in error through fail.
        scope.launch { runCatching { DeleteLocalAction(repo, m)(this) }.onFailure(::fail) }
    }

    fun forward(m: ChatMessage, targets: List<String>) {
        scope.launch {
            // runCatching sits inside the IO block, so onFailure and fail run after it returns to
            // the scope's thread.
            withContext(Dispatchers.IO) { runCatching { repo.forward(m.id, targets) } }.onFailure(::fail)
        }
    }
}
