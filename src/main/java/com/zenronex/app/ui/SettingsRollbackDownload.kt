/*
 * Downloads the stable release on the IO dispatcher, passing each progress value into
 * rollbackProgress, then clears the busy flag and reports the saved location or the error.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.UpdateChecker
import com.zenronex.app.data.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Führt den Rollback im Hintergrund aus und meldet den Speicherort oder den Fehler. */
internal suspend fun rollbackDownload(
    context: Context,
    info: UpdateInfo,
    rollbackProgress: MutableState<Float?>,
    rollbackBusy: MutableState<Boolean>,
    rollbackMsg: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { UpdateChecker.downloadStablePublic(context, info) { p -> rollbackProgress.value = p } }
    }
    rollbackBusy.value = false
    // A successful download that returns a null Uri is reported as not stored in Downloads.
    result.onSuccess { uri ->
        rollbackMsg.value = uri?.let { "Gespeichert: $it" }
            ?: "Konnte nicht in Downloads abgelegt werden"
    }.onFailure { rollbackMsg.value = "Fehler: ${it.message ?: it}" }
}
