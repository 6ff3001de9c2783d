/*
 * Reads a finished recording file on the IO dispatcher and publishes either an error message or a
 * video CapturedMedia for review.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyVideoCapture(
    started: Long,
    hasError: Boolean,
    file: File,
    errorState: MutableState<String?>,
    reviewState: MutableState<CapturedMedia?>,
) {
    // The temporary recording file is removed whether or not it could be read.
    val bytes = withContext(Dispatchers.IO) {
        // A reported recorder error skips reading entirely, and a failed read also yields null.
        val b = if (!hasError) runCatching { file.readBytes() }.getOrNull() else null
        file.delete(); b
    }
    if (bytes == null) {
        errorState.value = "Videoaufnahme fehlgeschlagen"
    } else {
        // Duration is the current time minus started, taken after the file read.
        reviewState.value = CapturedMedia(bytes, "video/mp4", "Video_${stamp()}.mp4", true, System.currentTimeMillis() - started)
    }
}
