/*
 * Renders the update part of the settings screen: the installed version, a choice between the
 * stable and alpha release channels, an offered update with its download, and a three-step
 * downgrade to a stable build. All changing state lives in MutableState holders supplied by the
 * caller. Composition only reads them, while click handlers and coroutines launched on the given
 * scope write them, and each write triggers a recomposition. The update block appears only while
 * updateInfo is non-null, and the rollback block only while downgradeInfo is non-null. Because
 * Content is an extension on ColumnScope, it has to be invoked inside a Column through this
 * instance.
 */
package com.zenronex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenronex.app.crypto.BackupCrypto
import com.zenronex.app.data.BackupManager
import com.zenronex.app.data.ReleaseChannel
import com.zenronex.app.data.UpdateChecker
import com.zenronex.app.data.UpdateInfo
import com.zenronex.app.data.UpdateSettings
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor parameters come in groups that each track one task. updateDownloading,
 * updateProgress and updateError describe the update download, and rollbackBusy, rollbackProgress
 * and rollbackMsg describe the stable download. backupMsg and pendingBackupKey belong to the
 * backup started through createBackupDoc.
 */
class SettingsScreenUpdateContent(
    private val context: Context,
    private val updateInfo: MutableState<UpdateInfo?>,
    private val scope: CoroutineScope,
    private val updateDownloading: MutableState<Boolean>,
    private val updateError: MutableState<String?>,
    private val updateProgress: MutableState<Float?>,
    private val downgradeInfo: MutableState<UpdateInfo?>,
    private val createBackupDoc: ManagedActivityResultLauncher<String, Uri?>,
    private val backupMsg: MutableState<String?>,
    private val pendingBackupKey: MutableState<ByteArray?>,
    private val rollbackBusy: MutableState<Boolean>,
    private val rollbackProgress: MutableState<Float?>,
    private val rollbackMsg: MutableState<String?>
) {
    /**
     * Emits its children straight into the caller's column instead of wrapping them in a container
     * of its own, so the caller's padding and arrangement apply to every row below.
     */
    @Composable
    fun ColumnScope.Content() {
                Text(
                    "Installiert: ${appVersion(context)}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(12.dp))
                // The selection is recomputed from UpdateSettings.channel on each composition.
                // Since channel holds a single value, at most one of the two options shows as
                // selected.
                val stable = UpdateSettings.channel == ReleaseChannel.STABLE
                ChannelOption(
                    "Stabil", "Erprobte Versionen. Empfohlen.", stable,
                    onClick = { UpdateSettings.set(context, ReleaseChannel.STABLE) }
                )
                val alpha = UpdateSettings.channel == ReleaseChannel.ALPHA
                ChannelOption(
                    "Alpha", "Neue Funktionen zuerst — kann Fehler enthalten.", alpha,
                    onClick = { UpdateSettings.set(context, ReleaseChannel.ALPHA) }
                )
                // Copying the state into a local allows the smart cast to non-null. It also lets
                // the click handler download exactly the version shown in this composition.
                val info = updateInfo.value
                if (info != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Version ${info.versionName} verfügbar",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // When the notes are blank, both the notes text and its spacer are skipped, so
                    // the gap above the button stays at 10dp.
                    if (info.notes.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            info.notes,
                            color = ZenronexTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The button is disabled while a download runs, so a second tap cannot
                        // start a parallel download that writes to the same progress and error
                        // states.
                        Button(
                            enabled = !updateDownloading.value,
                            shape = MaterialTheme.shapes.medium,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ZenronexTeal, contentColor = ZenronexSurface
                            ),
                            onClick = {
                                // Ohne Installationserlaubnis erst die Systemeinstellung dafür öffnen
                                if (!context.packageManager.canRequestPackageInstalls()) {
                                    // A failed startActivity, for example when no activity handles
                                    // the intent, is swallowed and the user stays on this screen.
                                    // After granting the permission the user has to tap again,
                                    // because the download is not started from this branch.
                                    runCatching {
                                        context.startActivity(
                                            Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:${context.packageName}")
                                            )
                                        )
                                    }
                                } else {
                                    // The states are reset before the coroutine starts. This way
                                    // the first recomposition after the tap already shows 0% and
                                    // hides the error from the previous attempt.
                                    updateDownloading.value = true
                                    updateError.value = null
                                    updateProgress.value = 0f
                                    scope.launch {
                                        // The finally block clears the flag after success and
                                        // failure alike, which re-enables the button and hides the
                                        // percentage.
                                        try {
                                            // Each value reported by the callback replaces
                                            // updateProgress, and the percent label below
                                            // multiplies it by 100. A report of 0.37 therefore
                                            // shows as 37%.
                                            UpdateChecker.downloadAndInstall(context, info) {
                                                updateProgress.value = it
                                            }
                                        } catch (e: Exception) {
                                            // Exceptions without a message fall back to a fixed
                                            // text, so a failure never leaves the error line
                                            // empty.
                                            updateError.value = e.message ?: "Download fehlgeschlagen"
                                        } finally { updateDownloading.value = false }
                                    }
                                }
                            }
                        ) { Text("Herunterladen") }
                        if (updateDownloading.value) {
                            Spacer(Modifier.width(10.dp))
                            // toInt truncates, so 0.999 shows as 99%. A null progress shows as 0%.
                            Text(
                                "${((updateProgress.value ?: 0f) * 100).toInt()}%",
                                color = ZenronexTextSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The error stays visible until the next tap on the button sets updateError
                    // back to null.
                    updateError.value?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            it, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Rollback — zur Stable-Version zurückstufen.
                val downgrade = downgradeInfo.value
                // This block is independent of the update block above, so both can appear at the
                // same time.
                if (downgrade != null) {
                    Spacer(Modifier.height(14.dp))
                    // This 1dp box filled with the border color serves as a horizontal divider
                    // between the two sections.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(ZenronexBorder))
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Zurück zur stabilen Version ${downgrade.versionName}",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Android kann eine App nicht direkt herunterstufen — dafür " +
                            "muss Wspr einmal deinstalliert werden. Mach vorher unbedingt " +
                            "ein Backup: beim Deinstallieren werden Schlüssel und Chats " +
                            "gelöscht.",
                        color = ZenronexTextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(10.dp))
                    // A fresh key is placed in pendingBackupKey before the document picker opens,
                    // so it is already set when the createBackupDoc result arrives. Each tap
                    // replaces any earlier key, and clearing backupMsg hides the previous outcome.
                    RollbackStep(
                        step = 1, title = "Backup erstellen",
                        body = "Sichert Schlüssel und Chats in eine Datei.",
                        action = {
                            backupMsg.value = null
                            pendingBackupKey.value = BackupCrypto.generateKey()
                            createBackupDoc.launch(BackupManager.suggestedFileName())
                        }
                    )
                    // While busy, the step title doubles as the progress display, and the step is
                    // disabled so the download cannot start twice.
                    RollbackStep(
                        step = 2,
                        title = if (rollbackBusy.value) {
                            "Wird geladen … ${((rollbackProgress.value ?: 0f) * 100).toInt()}%"
                        } else {
                            "Stabile Version herunterladen"
                        },
                        body = "Landet im Ordner „Download/Wspr\" — der überlebt die Deinstallation.",
                        enabled = !rollbackBusy.value,
                        action = {
                            rollbackBusy.value = true
                            rollbackMsg.value = null
                            rollbackProgress.value = 0f
                            scope.launch {
                                // On success the message gives the remaining steps. On failure it
                                // shows the exception text or the fallback, and finally clears
                                // rollbackBusy in both cases.
                                try {
                                    // Each progress report replaces rollbackProgress, which the
                                    // step 2 title shows as a truncated percentage.
                                    UpdateChecker.downloadStablePublic(context, downgrade) {
                                        rollbackProgress.value = it
                                    }
                                    rollbackMsg.value =
                                        "Gespeichert unter Download/Wspr/. Wspr nun deinstallieren, " +
                                            "die Datei im Dateimanager öffnen und installieren."
                                } catch (e: Exception) {
                                    rollbackMsg.value = e.message ?: "Download fehlgeschlagen"
                                } finally { rollbackBusy.value = false }
                            }
                        }
                    )
                    // The uninstall request is started through runCatching, so failure to launch
                    // it is silently ignored. Nothing here checks whether steps 1 and 2 were done
                    // first.
                    RollbackStep(
                        step = 3, title = "Wspr deinstallieren",
                        body = "Danach die gespeicherte Datei im Dateimanager öffnen und installieren.",
                        action = {
                            runCatching { context.startActivity(UpdateChecker.uninstallIntent(context)) }
                        }
                    )
                    // Success and failure messages share this line and the secondary color, unlike
                    // the update error above, which uses the error color.
                    rollbackMsg.value?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            it, color = ZenronexTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

    }

}
