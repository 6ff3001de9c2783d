package com.zenronex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.push.MessageListenerService
import com.zenronex.app.ui.ChatListScreen
import com.zenronex.app.ui.ChatPickerScreen
import com.zenronex.app.ui.ChatScreen
import com.zenronex.app.ui.OnboardingScreen
import com.zenronex.app.ui.SettingsScreen
import com.zenronex.app.ui.theme.ZenronexTheme

/**
 * MVP navigation: no navigation library — a small state machine driven by
 * "is there a stored user id?" plus the currently opened chat.
 */
class MainActivity : ComponentActivity() {

    /** Chat to open, set when launched from a message notification tap. */
    private val pendingChatId = androidx.compose.runtime.mutableStateOf<String?>(null)

    /** Files/text from a system Share sheet, waiting for a target chat. */
    private val pendingShare = androidx.compose.runtime.mutableStateOf<PendingShare?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatIdFromIntent(intent)?.let { pendingChatId.value = it }
        // Assigned unconditionally, so a launch without share content starts with no pending
        // share.
        pendingShare.value = shareFromIntent(intent)
        setContent {
            ZenronexTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ZenronexApp(pendingChatId, pendingShare)
                }
            }
        }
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
}

@Composable
private fun ZenronexApp(
    pendingChatId: androidx.compose.runtime.MutableState<String?>,
    pendingShare: androidx.compose.runtime.MutableState<PendingShare?>,
) {
    val context = LocalContext.current
    // Read once per composition lifetime; after onboarding, `onFinished` refreshes it explicitly.
    val userId = remember { androidx.compose.runtime.mutableStateOf(RegistrationStore.currentUserId(context)) }
    val openChat = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val showSettings = remember { androidx.compose.runtime.mutableStateOf(false) }

    // Live incoming call → open the ringing screen.
    val callState by com.zenronex.app.call.CallManager.state.collectAsState()
    // Holds the call id that already launched CallActivity, so a repeated INCOMING state for the
    // same call doesn't start it again.
    val answeredOrLaunched = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    LaunchedEffect(callState.phase, callState.callId) {
        if (callState.phase == com.zenronex.app.call.CallPhase.INCOMING &&
            callState.callId != answeredOrLaunched.value
        ) {
            answeredOrLaunched.value = callState.callId
            CallActivity.start(context)
        }
        // Reset on IDLE, so a later incoming call starts the ringing screen even if its id matches
        // the previous one.
        if (callState.phase == com.zenronex.app.call.CallPhase.IDLE) {
            answeredOrLaunched.value = null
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
        uid == null -> OnboardingScreen(onFinished = {
            userId.value = RegistrationStore.currentUserId(context)
            MessageListenerService.ensureRunning(context)
        })
        showSettings.value -> {
            androidx.activity.compose.BackHandler { showSettings.value = false }
            SettingsScreen(userId = uid, onBack = { showSettings.value = false })
        }
        // Settings takes precedence over a share; the picker shows only while no chat is open, and
        // picking a chat moves the flow to ChatScreen.
        pendingShare.value != null && openChat.value == null -> {
            // Share sheet flow: pick the target chat first, then open it with
            // the shared content.
            androidx.activity.compose.BackHandler { pendingShare.value = null }
            // Only the first picked chat is used; an empty pick keeps the picker open.
            ChatPickerScreen(
                title = "Teilen mit",
                onChatPicked = { picked ->
                    picked.firstOrNull()?.let { openChat.value = it }
                },
                onBack = { pendingShare.value = null },
            )
        }
        openChat.value != null -> {
            // Non-null here because the branch condition checked it.
            val chatId = openChat.value!!
            androidx.activity.compose.BackHandler { openChat.value = null }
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
