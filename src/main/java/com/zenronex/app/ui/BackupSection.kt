/*
 * Renders the account backup section: an explanation, a button that prepares a new backup key and
 * opens the system's create-document picker, an optional status message, and a note on restoring.
 * All state lives in MutableState holders owned by the caller. backupBusy drives both the button's
 * enabled flag and its spinner label. backupMsg is cleared on each click and shown whenever it is
 * non-null. pendingBackupKey receives the freshly generated key before the picker opens.
 */
package com.zenronex.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.crypto.BackupCrypto
import com.zenronex.app.data.BackupManager
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/**
 * Verschlüsseltes Konto-Backup: erzeugt einen zufälligen Key und startet
 * die Dateiauswahl für die Backup-Datei.
 */
@Composable
internal fun BackupSection(
    createBackupDoc: ManagedActivityResultLauncher<String, Uri?>,
    backupMsg: MutableState<String?>,
    pendingBackupKey: MutableState<ByteArray?>,
    backupBusy: MutableState<Boolean>,
) {
    Text(
        "Sichere dein Konto (Schlüssel + Chats) verschlüsselt in eine " +
            "Datei. Gesichert mit einem zufälligen 256-Bit-Schlüssel — " +
            "faktisch nicht knackbar, der Server ist nie beteiligt. " +
            "Damit stellst du auf einem neuen Gerät alles wieder her.",
        color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    // Each click replaces any earlier pending key with a new one. The key is stored before the
    // picker is launched, so it is already set when the picker returns a Uri. While backupBusy is
    // true the button is disabled, so no click can replace the pending key then.
    Button(
        onClick = {
            backupMsg.value = null
            pendingBackupKey.value = BackupCrypto.generateKey()
            createBackupDoc.launch(BackupManager.suggestedFileName())
        },
        enabled = !backupBusy.value,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = ZenronexTeal,
            contentColor = ZenronexSurface,
        ),
    ) { BackupButtonLabel(backupBusy) }
    // While the message is null, neither the spacer nor the text is rendered.
    backupMsg.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(6.dp))
    Text(
        "Wiederherstellen geht beim Einrichten auf einem neuen Gerät " +
            "(Start-Bildschirm).",
        color = ZenronexTextMuted, style = MaterialTheme.typography.bodySmall,
    )
}

/** Button label: a small spinner while the backup is written, otherwise the text. */
@Composable
internal fun RowScope.BackupButtonLabel(backupBusy: MutableState<Boolean>) {
    // Reading backupBusy.value here makes this label recompose when the busy flag changes.
    if (backupBusy.value) {
        // The spinner uses the surface color so it stands out against the teal button container.
        CircularProgressIndicator(Modifier.size(18.dp), color = ZenronexSurface, strokeWidth = 2.dp)
    } else {
        Text("Backup erstellen")
    }
}
