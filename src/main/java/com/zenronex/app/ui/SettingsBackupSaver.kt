/*
 * Runs the backup write off the main thread, then, back on the caller's dispatcher, clears the
 * busy flag and shows either the encoded key or an error message.
 */
package com.zenronex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenronex.app.crypto.BackupCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Schreibt das Backup in die vom Nutzer gewählte Datei und zeigt danach den
 * Schlüssel an.
 */
internal suspend fun saveBackupDocument(
    context: Context,
    uri: Uri,
    key: ByteArray,
    backupBusy: MutableState<Boolean>,
    recoveryCode: MutableState<String?>,
    backupMsg: MutableState<String?>,
    pendingBackupKey: MutableState<ByteArray?>,
) {
    val result = withContext(Dispatchers.IO) { writeBackup(context, uri, key) }
    backupBusy.value = false
    result.onSuccess { recoveryCode.value = BackupCrypto.encodeKey(key) }
        .onFailure { backupMsg.value = "Fehler: ${it.message}" }
    // Cleared on success and on failure alike, so no key stays pending after either outcome.
    pendingBackupKey.value = null
}
