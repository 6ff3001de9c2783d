/*
 * Turns a captured photo file into JPEG bytes on the IO dispatcher, then reports the outcome
 * through the busy, error and review states.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyPhotoCapture(
    file: File,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    reviewState: MutableState<CapturedMedia?>,
) {
    val bytes = withContext(Dispatchers.IO) {
        val photo = jpegForSending(file.absolutePath)
        // The file is deleted even when conversion yields null.
        file.delete()
        photo
    }
    busyState.value = false
    if (bytes == null) errorState.value = "Foto konnte nicht verarbeitet werden"
    else reviewState.value = CapturedMedia(bytes, "image/jpeg", "Foto_${stamp()}.jpg", false)
}
