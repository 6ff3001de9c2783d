package com.zenronex.app.ui

import android.content.Context
import android.net.Uri
import com.zenronex.app.data.BackupManager

/** Exportiert die Sicherung in die vom Nutzer gewählte Datei. */
internal fun writeBackup(context: Context, uri: Uri, key: ByteArray): Result<Unit> = runCatching {
    // openOutputStream can return null; error() turns that into a failed Result.
    val out = context.contentResolver.openOutputStream(uri)
        ?: error("Datei nicht beschreibbar")
    // use closes the stream even when the export throws.
    out.use { BackupManager.export(context, key, it) }
}
