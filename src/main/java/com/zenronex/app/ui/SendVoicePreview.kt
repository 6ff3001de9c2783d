/*
 * Reads a finished voice recording on the IO dispatcher, deletes its file and hands the bytes to
 * sendBytes as a "voice" attachment with the recording's duration and peaks. A pending reply is
 * first turned into a quote through replyRefOf and then cleared. If reading fails, an error
 * message is set, sending is reset to false and nothing is sent.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sendet eine fertige Sprachnachricht. Die Aufnahmedatei wird dafür
 * eingelesen und danach gelöscht.
 */
internal suspend fun sendVoicePreview(
    rec: VoiceRecorder.Recording,
    error: MutableState<String>,
    repo: ChatRepository,
    scope: CoroutineScope,
    replyTo: MutableState<ChatMessage?>,
    sending: MutableState<Boolean>,
    chatId: String
) {
    // The file is deleted whether or not the read succeeded, so a failed recording cannot be read
    // again.
    val bytes = withContext(Dispatchers.IO) {
        val b = runCatching { rec.file.readBytes() }.getOrNull()
        rec.file.delete()
        b
    }
    if (bytes == null) {
        error.value = "Aufnahme konnte nicht gelesen werden"
        sending.value = false
        return
    }
    // The reply, if any, is taken along and cleared.
    val quote = replyTo.value?.let { replyRefOf(repo, it) }
    replyTo.value = null
    sendBytes(
        repo = repo,
        sending = sending, chatId = chatId, error = error,
        kind = "voice",
        mime = "audio/mp4", name = "Sprachnachricht.m4a",
        bytes = bytes,
        durationMs = rec.durationMs,
        caption = "", quote = quote,
        peaks = rec.peaks
    )
}
