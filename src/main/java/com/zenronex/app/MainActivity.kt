package com.zenronex.app

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zenronex.app.call.CallManager
import com.zenronex.app.call.CallPhase
import com.zenronex.app.data.AppVisibility
import com.zenronex.app.data.LockSettings
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.push.MessageListenerService
import com.zenronex.app.ui.ChatListScreen
import com.zenronex.app.ui.ChatPickerScreen
import com.zenronex.app.ui.ChatScreen
import com.zenronex.app.ui.OnboardingScreen
import com.zenronex.app.ui.SettingsScreen
import com.zenronex.app.ui.theme.ZenronexTheme

/**
 * Navigation: no navigation library — a small state machine driven by
 * "is there a stored user id?" plus the currently opened chat.
 */
class MainActivity : ComponentActivity() {

    /** Chat to open, set when launched from a message notification tap. */
    private val pendingChatId = mutableStateOf<String?>(null)

    /** Files/text from a system Share sheet, waiting for a target chat. */
    private val pendingShare = mutableStateOf<PendingShare?>(null)

    /** True while the app lock waits for the device credential; nothing is shown until then. */
    private val locked = mutableStateOf(false)

    /** Any result other than RESULT_OK (cancel, back) closes the app. */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) locked.value = false else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every start of a registered user keeps the background connection up, not only onboarding.
        MessageListenerService.ensureRunning(this)
        // A recreated activity keeps its unlocked state; one recreated mid-prompt gets the
        // pending result instead of asking again.
        locked.value = LockSettings.isEnabled(this) && savedInstanceState?.getBoolean(KEY_UNLOCKED) != true
        if (locked.value && savedInstanceState == null) {
            val ask = getSystemService(KeyguardManager::class.java)
                ?.createConfirmDeviceCredentialIntent("Wspr entsperren", null)
            // No device credential set up (any more): nothing to ask for.
            if (ask == null) locked.value = false else unlock.launch(ask)
        }
        chatIdFromIntent(intent)?.let { pendingChatId.value = it }
        // Assigned unconditionally, so a launch without share content starts with no pending
        // share. A recreated activity whose share was already taken does not take it again.
        pendingShare.value = if (savedInstanceState?.getBoolean(KEY_SHARE_TAKEN) == true) null else shareFromIntent(intent)
        setContent {
            ZenronexTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (!locked.value) ZenronexApp(pendingChatId, pendingShare)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.appVisible = true
    }

    override fun onPause() {
        AppVisibility.appVisible = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_UNLOCKED, !locked.value)
        outState.putBoolean(KEY_SHARE_TAKEN, pendingShare.value == null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        chatIdFromIntent(intent)?.let { pendingChatId.value = it }
        // Only a share intent replaces the pending share; any other new intent leaves an earlier
        // unconsumed share in place.
        shareFromIntent(intent)?.let { pendingShare.value = it }
    }

    private fun chatIdFromIntent(intent: Intent?): String? =
        intent?.getStringExtra(MessageListenerService.EXTRA_CHAT_ID)

    /** Pulls shared content from SEND/SEND_MULTIPLE intents (system Share sheet). */
    private fun shareFromIntent(intent: Intent?): PendingShare? {
        intent ?: return null
        // Shares without any stream URI end up null after this `when`, so a text-only share never
        // opens the chat picker.
        return when (intent.action) {
            Intent.ACTION_SEND -> {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                PendingShare(listOfNotNull(uri), text)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                PendingShare(uris, intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty())
            }
            else -> null
        }?.takeIf { it.uris.isNotEmpty() }
    }

    private companion object {
        const val KEY_UNLOCKED = "unlocked"
        const val KEY_SHARE_TAKEN = "shareTaken"
    }
}

@Composable
private fun ZenronexApp(
    pendingChatId: MutableState<String?>,
    pendingShare: MutableState<PendingShare?>,
) {
    val context = LocalContext.current
    // Read once per composition lifetime; after onboarding, `onRegistered` refreshes it explicitly.
    val userId = remember { mutableStateOf(RegistrationStore.currentUserId(context)) }
    val openChat = remember { mutableStateOf<String?>(null) }
    val showSettings = remember { mutableStateOf(false) }

    // Message notifications need this permission from Android 13 on; asked once a user exists.
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(userId.value) {
        if (userId.value != null && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Live incoming call → open the ringing screen.
    val callState by CallManager.state.collectAsState()
    // Holds the call id that already launched CallActivity, so a repeated INCOMING state for the
    // same call doesn't start it again.
    val launchedCallId = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(callState.phase, callState.callId) {
        if (callState.phase == CallPhase.INCOMING &&
            callState.callId != launchedCallId.value
        ) {
            launchedCallId.value = callState.callId
            CallActivity.start(context)
        }
        // Reset on IDLE, so a later incoming call starts the ringing screen even if its id matches
        // the previous one.
        if (callState.phase == CallPhase.IDLE) {
            launchedCallId.value = null
        }
    }
    // Open the chat requested by a notification tap, also while already running.
    LaunchedEffect(pendingChatId.value) {
        pendingChatId.value?.let {
            openChat.value = it
            // Settings is checked before the chat branch, so it has to be closed for the requested
            // chat to show.
            showSettings.value = false
            // Cleared after use, so the next tap sets a new value and runs this effect again, even
            // for the same chat.
            pendingChatId.value = null
        }
    }

    val uid = userId.value
    when {
        uid == null -> OnboardingScreen(onRegistered = {
            userId.value = RegistrationStore.currentUserId(context)
            MessageListenerService.ensureRunning(context)
        })
        showSettings.value -> {
            BackHandler { showSettings.value = false }
            SettingsScreen(userId = uid, onBack = { showSettings.value = false })
        }
        // Settings takes precedence over a share; the picker shows only while no chat is open, and
        // picking a chat moves the flow to ChatScreen.
        pendingShare.value != null && openChat.value == null -> {
            // Share sheet flow: pick the target chat first, then open it with
            // the shared content.
            BackHandler { pendingShare.value = null }
            // Only the first picked chat is used; an empty pick keeps the picker open.
            ChatPickerScreen(
                title = "Teilen mit",
                onDone = { picked ->
                    picked.firstOrNull()?.let { openChat.value = it }
                },
                onCancel = { pendingShare.value = null },
            )
        }
        openChat.value != null -> {
            // Non-null here because the branch condition checked it.
            val chatId = openChat.value!!
            BackHandler { openChat.value = null }
            ChatScreen(
                chatId = chatId,
                onBack = { openChat.value = null },
                pendingShare = pendingShare.value,
                onShareConsumed = { pendingShare.value = null },
            )
        }
        else -> ChatListScreen(
            userId = uid,
            onOpenChat = { openChat.value = it },
            onOpenSettings = { showSettings.value = true },
        )
    }
}
