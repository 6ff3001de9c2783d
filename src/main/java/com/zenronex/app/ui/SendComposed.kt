/*
 * Sends a list of captioned media one at a time on the IO dispatcher. Each item's bytes come from
 * memory or from its picked URI. Afterwards the sending flag is reset and any failure is reported.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.ReplyRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendComposed(
    list: List<CaptionedMedia>,
    repo: ChatRepository,
    chatId: String,
    quote: ReplyRef?,
    context: Context,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Items go out in list order. The first exception ends the loop, so items already sent
            // stay sent and the rest are skipped.
            list.forEachIndexed { idx, cm ->
                val m = cm.media
                // In-memory bytes come first, then the URI is read. If neither gives data, error()
                // throws, and its message ends up in the error state.
                val bytes = m.bytes
                    ?: m.uri?.let { resolvePicked(context, it) }?.bytes
                    ?: error("Datei konnte nicht gelesen werden")
                // The MIME prefix picks the kind: "image/png" gives "image", "video/mp4" gives
                // "video", and "application/pdf" falls through to "file".
                val kind = when {
                    m.mime.startsWith("image/") -> "image"
                    m.mime.startsWith("video/") -> "video"
                    else -> "file"
                }
                // Only the first attachment carries the quoted reply.
                repo.sendAttachment(
                    chatId, kind, m.mime, m.name, bytes, m.durationMs, cm.caption,
                    if (idx == 0) quote else null,
                )
            }
        }
    }
    sending.value = false
    result.onFailure { error.value = it.message ?: it.toString() }
}
