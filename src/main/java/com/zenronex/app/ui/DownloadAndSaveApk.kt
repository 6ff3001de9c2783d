/*
 * Downloads and verifies an APK via UpdateChecker, reporting progress into rollbackProgress, then
 * saves it to Downloads. runCatching turns a failure in either step into a failed Result.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.UpdateChecker
import com.zenronex.app.data.UpdateInfo

/**
 * Lädt eine (verifizierte) APK und speichert sie nach Downloads
 * (Rollback-Helfer).
 */
internal suspend fun downloadAndSaveApk(
    context: Context,
    info: UpdateInfo,
    rollbackProgress: MutableState<Float>,
): Result<String> = runCatching {
    val tmp = UpdateChecker.downloadAndVerify(context, info) { p ->
        rollbackProgress.value = p.toFloat()
    }
    // For example, versionName 1.2.0 gives the file name wspr-1.2.0.apk.
    UpdateChecker.saveApkToDownloads(context, tmp, "wspr-${info.versionName}.apk")
}
