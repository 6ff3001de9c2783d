/*
 * Holds every state of the settings page in remembered MutableState values, starts the loads that
 * fill them (the role from the server, the key fingerprint, the update and downgrade checks), and
 * passes the whole set to SettingsScreenContent, whose result is applied to the scaffold padding.
 * The launchers for the avatar picker and the backup document hand their results to
 * savePickedAvatar and saveBackupDocument on the composition's coroutine scope. While the
 * role-management flag is set, that host replaces the scaffold, and the recovery-key dialog is
 * drawn whenever a recovery code is present.
 */
package com.zenronex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.LockSettings
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.UpdateChecker
import com.zenronex.app.data.UpdateInfo
import com.zenronex.app.data.UpdateSettings
import com.zenronex.app.data.ZenronexApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings page: owns every state SettingsScreenContent shows, loads the own role, the key
 * fingerprint and the update check, and hosts role management and the recovery-key dialog.
 */
@Composable
fun SettingsScreen(userId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { ChatRepository.get(context) }

    // Profil
    val name = remember { mutableStateOf(repo.profileName().orEmpty()) }
    // Starts as a copy of the loaded name, so the two values differ only after the name field is
    // edited.
    val savedName = remember { mutableStateOf(name.value) }
    val profileAvatar = remember { mutableStateOf(repo.profileAvatar()) }
    val copied = remember { mutableStateOf(false) }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { savePickedAvatar(repo, context, uri, profileAvatar) }
    }

    // Einladungen; role null = still loading
    val role = remember { mutableStateOf<String?>(null) }
    val claimKeyInput = remember { mutableStateOf("") }
    val adminBusy = remember { mutableStateOf(false) }
    val adminError = remember { mutableStateOf<String?>(null) }
    val lastInvite = remember { mutableStateOf<String?>(null) }
    val showRoleManagement = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition; the request runs on the IO dispatcher, and on
    // failure role stays null while adminError carries the message.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { ZenronexApi.myRole(RegistrationStore.authToken(context)) } }
            .onSuccess { role.value = it }
            .onFailure { adminError.value = "Rolle konnte nicht geladen werden: ${it.message ?: it}" }
    }

    // Benachrichtigungen: the system dialog decides, so the state is read again on every resume.
    val batteryExempt = remember { mutableStateOf(false) }
    // Compares with true so that a missing PowerManager counts as not exempt rather than leaving a
    // null.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        batteryExempt.value = context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    // Sperre und Sicherheit
    val lockEnabled = remember { mutableStateOf(LockSettings.isEnabled(context)) }
    val lockError = remember { mutableStateOf<String?>(null) }
    val fingerprint = remember { mutableStateOf("") }
    // The fingerprint stays empty until this finishes; any exception from ownKeyFingerprint yields
    // "Nicht verfügbar" instead of failing the effect.
    LaunchedEffect(Unit) {
        fingerprint.value = withContext(Dispatchers.IO) {
            runCatching { ownKeyFingerprint(context) }.getOrDefault("Nicht verfügbar")
        }
    }

    // Backup; the recovery code is set once the file is written and shown in a dialog.
    val backupMsg = remember { mutableStateOf<String?>(null) }
    val pendingBackupKey = remember { mutableStateOf<ByteArray?>(null) }
    val backupBusy = remember { mutableStateOf(false) }
    val recoveryCode = remember { mutableStateOf<String?>(null) }
    val createBackupDoc = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val key = pendingBackupKey.value
        // A cancelled picker gives a null uri; the pending key is then cleared, so it is not kept
        // past this result.
        if (uri != null && key != null) {
            // Set before the coroutine starts, so the busy state already shows in the same frame
            // as the picker's return.
            backupBusy.value = true
            scope.launch { saveBackupDocument(context, uri, key, backupBusy, recoveryCode, backupMsg, pendingBackupKey) }
        } else pendingBackupKey.value = null
    }

    // Version & Updates: checked again whenever the channel changes.
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateDownloading = remember { mutableStateOf(false) }
    val updateError = remember { mutableStateOf<String?>(null) }
    val updateProgress = remember { mutableStateOf<Float?>(null) }
    val downgradeInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val rollbackBusy = remember { mutableStateOf(false) }
    val rollbackProgress = remember { mutableStateOf<Float?>(null) }
    val rollbackMsg = remember { mutableStateOf<String?>(null) }
    // Runs on every recomposition, before the channel is read as the effect key; when the channel
    // changes, the running check is cancelled and a new one starts.
    UpdateSettings.load(context)
    LaunchedEffect(UpdateSettings.channel) {
        // Any exception is swallowed and the earlier results stay; if checkForUpdate throws,
        // checkDowngrade is not reached.
        runCatching {
            updateInfo.value = UpdateChecker.checkForUpdate(context, UpdateSettings.channel)
            downgradeInfo.value = UpdateChecker.checkDowngrade(context)
        }
    }

    // Back is intercepted only while role management shows, so it returns to the settings list
    // instead of calling onBack.
    if (showRoleManagement.value) {
        BackHandler { showRoleManagement.value = false }
        RoleManagementHost(myId = userId, onBack = { showRoleManagement.value = false })
    } else {
        Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
            SettingsScreenContent(
                onBack, avatarPicker, name, userId, profileAvatar, savedName, scope, repo, context, copied,
                role, claimKeyInput, adminBusy, adminError, lastInvite, showRoleManagement,
                batteryExempt, lockEnabled, lockError, fingerprint,
                createBackupDoc, backupMsg, pendingBackupKey, backupBusy,
                updateInfo, updateDownloading, updateError, updateProgress, downgradeInfo,
                rollbackBusy, rollbackProgress, rollbackMsg,
            )(padding)
        }
    }

    // Placed after the if/else so the dialog shows over either view; onDone clears the code, which
    // closes the dialog and posts the saved message.
    recoveryCode.value?.let { code ->
        RecoveryKeyDialog(
            code = code,
            onCopy = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Wspr-Wiederherstellungsschlüssel", code))
            },
            onDone = {
                recoveryCode.value = null
                backupMsg.value = "Backup gespeichert."
            },
        )
    }
}
