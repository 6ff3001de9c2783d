/*
 * Builds the first-run screen, which offers two ways into the app: register with an invite token,
 * or restore an encrypted backup. Registration trims the token, calls RegistrationManager.register
 * on the IO dispatcher, and hands control to onRegistered on success. Restoring has its own order
 * of steps: the system document picker sets restoreUri, a non-null restoreUri shows the key
 * dialog, and confirming runs doRestore. doRestore decodes the key, streams the file into
 * BackupManager.restore and restarts the app. Both flows write the same error state, and the busy
 * flags disable controls so only one operation runs at a time.
 */
package com.zenronex.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.zenronex.app.crypto.BackupCrypto
import com.zenronex.app.data.BackupManager
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.ui.components.EncryptionBadge
import com.zenronex.app.ui.components.LockGlyph
import com.zenronex.app.ui.theme.zenronexFieldColors
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTealSoft
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onRegistered is invoked only after RegistrationManager.register returns without throwing; every
 * failure stays on this screen as an error message.
 */
@Composable
fun OnboardingScreen(onRegistered: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The token is kept exactly as typed and is only stripped of whitespace when the button is
    // pressed.
    var inviteToken by remember { mutableStateOf("") }
    // While true, this locks the token field, hides the button label behind a spinner and disables
    // the restore entry point.
    var busy by remember { mutableStateOf(false) }
    // The registration flow and the restore flow both write this, and a null value hides the error
    // line. Typing in the token field, pressing the register button or confirming a restore clears
    // it.
    var error by remember { mutableStateOf<String?>(null) }

    // This also decides whether the restore dialog is shown, so setting it to null closes the
    // dialog.
    var restoreUri by remember { mutableStateOf<Uri?>(null) }
    var restoreCode by remember { mutableStateOf("") }
    // While true, the dialog cannot be dismissed and the confirm button is disabled, so a restore
    // cannot be started twice.
    var restoreBusy by remember { mutableStateOf(false) }
    // If the user cancels the picker, uri is null and no state changes, so no dialog appears.
    val openBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // The key field is reset before the dialog opens, so a key typed for an earlier file
            // is not carried over to a newly picked one.
            restoreCode = ""
            restoreUri = uri
        }
    }

    // This is a local function, so it reads and writes the composable's remembered state directly;
    // it is only called from the dialog's confirm button.
    fun doRestore(uri: Uri, code: String) {
        restoreBusy = true; error = null
        scope.launch {
            // runCatching turns every exception into a failed Result, whether it comes from a
            // malformed key, an unreadable file or the restore itself, so nothing escapes the
            // coroutine.
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    // The key is decoded before the file is opened, so a bad key fails without
                    // touching the content resolver.
                    val bytes = BackupCrypto.decodeKey(code)
                    // openInputStream may return null; the elvis throw sends that case into the
                    // same failure path. use closes the stream once restore finishes or throws.
                    context.contentResolver.openInputStream(uri)
                        ?.use { BackupManager.restore(context, bytes, it) }
                        ?: throw IllegalStateException("Datei nicht lesbar")
                }
            }
            // On success no state is reset, because the app restarts. On failure the dialog is
            // closed and the exception message is shown, with a fixed text when the exception has
            // none.
            if (res.isSuccess) BackupManager.restartApp(context)
            else { restoreBusy = false; restoreUri = null; error = res.exceptionOrNull()?.message ?: "Wiederherstellung fehlgeschlagen" }
        }
    }

    // The scaffold padding is applied before fillMaxSize and verticalScroll, and the 24/28 dp
    // content padding after them, so the inner padding scrolls with the content.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(shape = MaterialTheme.shapes.extraSmall, color = ZenronexTealSoft, contentColor = ZenronexTeal) {
                EncryptionBadge("Ende-zu-Ende verschlüsselt")
            }
            Spacer(Modifier.height(24.dp))

            LockGlyph(color = ZenronexTeal, size = 44.dp, strokeWidth = 2.5.dp)
            Spacer(Modifier.height(20.dp))

            Text(
                text = "Dein Schlüssel, nur bei dir",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Wspr erzeugt ein echtes Signal-Schlüsselpaar auf diesem Gerät und meldet dich mit deinem Invite an. Der private Schlüssel verlässt das Gerät nie — keine Telefonnummer, kein Google, keine Mitleser.",
                style = MaterialTheme.typography.bodyMedium,
                color = ZenronexTextSecondary,
            )
            Spacer(Modifier.height(24.dp))

            // The field is disabled while busy, so the token cannot change during a registration
            // call.
            OutlinedTextField(
                value = inviteToken,
                onValueChange = { inviteToken = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Invite-Token") },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                ),
                colors = zenronexFieldColors(),
            )
            Spacer(Modifier.height(20.dp))

            Button(
                onClick = {
                    error = null
                    busy = true
                    scope.launch {
                        // This removes every whitespace character, including those in the middle:
                        // " ab c\n" becomes "abc". Because the button needs isNotBlank, an
                        // all-whitespace token never gets here.
                        val cleanToken = inviteToken.filterNot { c -> c.isWhitespace() }
                        val result = withContext(Dispatchers.IO) {
                            // The network or storage work of register runs on the IO dispatcher;
                            // once it returns, the rest of the block runs back on the
                            // composition's scope.
                            runCatching { RegistrationManager.register(context, cleanToken) }
                        }
                        // busy is cleared before the result is inspected, so the form is usable
                        // again after both success and failure.
                        busy = false
                        // If the exception has no message, its toString is shown instead, so the
                        // error line never reads "Fehler: null".
                        result.onSuccess { onRegistered() }
                            .onFailure { error = it.message ?: it.toString() }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = inviteToken.isNotBlank() && !busy,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = ZenronexTeal, contentColor = ZenronexSurface),
            ) {
                // The spinner takes the label's place, so the button keeps its size while busy.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ZenronexSurface, strokeWidth = 2.dp)
                } else {
                    Text(text = "Registrieren", style = MaterialTheme.typography.labelLarge)
                }
            }

            // A single error line serves both flows; it shows whichever failure was recorded last.
            error?.let {
                Spacer(Modifier.height(20.dp))
                Text(text = "Fehler: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(16.dp))
            // The picker accepts any MIME type, so checking the file is left to decoding and
            // restore; it is disabled while either flow is running.
            TextButton(
                onClick = { openBackup.launch(arrayOf("*/*")) },
                enabled = !busy && !restoreBusy,
            ) { Text("Backup wiederherstellen") }
            Spacer(Modifier.height(20.dp))
            EncryptionBadge("Ende-zu-Ende verschlüsselt", color = ZenronexTextMuted)
        }
    }

    // Restore dialog: asks for the recovery key of the picked backup file.
    restoreUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { if (!restoreBusy) restoreUri = null },
            title = { Text("Backup wiederherstellen") },
            text = {
                Column {
                    Text(
                        "Gib den Wiederherstellungs-Schlüssel des Backups ein. Danach werden Konto und Chats ersetzt und die App startet neu.",
                        style = MaterialTheme.typography.bodySmall, color = ZenronexTextSecondary,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Unlike the token field, editing the key does not clear error, so a restore
                    // failure stays visible while a new key is typed.
                    OutlinedTextField(
                        value = restoreCode, onValueChange = { restoreCode = it },
                        label = { Text("Wiederherstellungs-Schlüssel") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                        ),
                        singleLine = true, colors = zenronexFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = restoreCode.isNotBlank() && !restoreBusy,
                    onClick = { doRestore(uri, restoreCode) },
                ) { Text(if (restoreBusy) "…" else "Wiederherstellen", color = ZenronexTeal) }
            },
            dismissButton = { TextButton(onClick = { if (!restoreBusy) restoreUri = null }) { Text("Abbrechen") } },
        )
    }
}
