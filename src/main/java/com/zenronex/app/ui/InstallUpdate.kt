package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.UpdateChecker
import com.zenronex.app.data.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lädt + verifiziert, öffnet dann Android's nativen Installer. */
internal suspend fun installUpdate(
    context: Context,
    info: UpdateInfo,
    updateProgress: MutableState<Float>,
    updateDownloading: MutableState<Boolean>,
    updateError: MutableState<String?>,
) {
    // runCatching turns any download or verification failure into a failed result, so it reaches
    // updateError instead of escaping this function.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            UpdateChecker.downloadAndVerify(context, info) { p ->
                updateProgress.value = p.toFloat()
            }
        }
    }
    // Cleared before the outcome is checked, so it resets on both success and failure.
    updateDownloading.value = false
    result.onSuccess { file ->
        try {
            context.startActivity(UpdateChecker.installIntent(context, file))
        } catch (e: Throwable) {
            // The installer could not be started: the user is told, as for a failed download.
            updateError.value = e.message ?: e.toString()
        }
    }.onFailure { updateError.value = it.message ?: it.toString() }
}
