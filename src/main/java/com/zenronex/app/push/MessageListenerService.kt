/*
 * Runs as a foreground service while a user is registered, keeping DeliveryClient connected and
 * turning app events into system notifications. onCreate sets up the channels and starts two
 * collectors on one IO scope. The first posts a message notification unless the app is showing
 * that chat or the chat is muted. The second rings and shows the call notification while a call is
 * INCOMING. onStartCommand checks registration again, enters the foreground with an ongoing
 * notification and starts DeliveryClient. onDestroy stops the client and cancels the scope, which
 * ends both collectors.
 */
package com.zenronex.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zenronex.app.MainActivity
import com.zenronex.app.R
import com.zenronex.app.call.CallManager
import com.zenronex.app.call.CallNotifications
import com.zenronex.app.call.CallPhase
import com.zenronex.app.call.Ringer
import com.zenronex.app.data.AppVisibility
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.DeliveryClient
import com.zenronex.app.data.RegistrationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service hosting [DeliveryClient] while a user is
 * registered (see [ensureRunning]). Also owns the notification side:
 * it collects the repository's `incoming` flow and posts the system
 * notification (no-op while the app or the chat is visible, or the
 * chat is muted), and rings for incoming calls. Keeps a low-importance
 * ongoing notification while running.
 */
class MessageListenerService : Service() {

    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before anything is posted on them, so they are created before either
        // collector starts.
        createChannels()
        // Message notifications for the lifetime of the service.
        scope.launch {
            // Suppression happens when the app is in front and shows either no chat or this chat.
            // For example, with chat B open a message in A notifies, but with the chat list open
            // (visibleChatId null) nothing is posted.
            ChatRepository.get(this@MessageListenerService).incoming.collect { incoming ->
                val chatVisible = AppVisibility.appVisible &&
                    (AppVisibility.visibleChatId == null ||
                        AppVisibility.visibleChatId == incoming.chatId)
                // Mute is checked again for every message, so a change takes effect on the next
                // one.
                val muted = MessageNotifier.isMuted(this@MessageListenerService, incoming.chatId)
                if (!chatVisible && !muted) {
                    MessageNotifier.show(
                        this@MessageListenerService, incoming.chatId, incoming.title, incoming.preview,
                    )
                }
            }
        }

        // Incoming calls: ring while the call is INCOMING, stop once it
        // leaves that phase.
        scope.launch {
            // Remembers whether this collector started ringing, so stop and cancel run once, on
            // the first state after INCOMING, and not on every later emission.
            var ringing = false
            CallManager.state.collect { s ->
                when {
                    s.phase == CallPhase.INCOMING -> {
                        ringing = true
                        // Each INCOMING emission posts again under the same id, which replaces the
                        // notification instead of stacking a new one.
                        getSystemService(NotificationManager::class.java).notify(
                            CallNotifications.INCOMING_ID,
                            CallNotifications.incoming(
                                this@MessageListenerService,
                                s.peerName, s.isVideo,
                            ),
                        )
                        Ringer.start(this@MessageListenerService)
                    }
                    ringing -> {
                        // The call left INCOMING: stop ringing once.
                        ringing = false
                        Ringer.stop()
                        CallNotifications.cancelIncoming(this@MessageListenerService)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * START_STICKY restarts may pass a null intent; the intent is never read, so that case needs
     * no handling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // No registered user: nothing to connect.
        if (RegistrationStore.currentUserId(this) == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // From API 34 startForeground needs a service type; earlier levels pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // The service was started with startForegroundService, so it must enter the foreground
        // promptly.
        ServiceCompat.startForeground(this, ONGOING_ID, buildServiceNotification(), type)

        DeliveryClient.start(this)
        // Asks the system to recreate the service after it is killed; the restart runs this method
        // again, including the registration check.
        return START_STICKY
    }

    override fun onDestroy() {
        // The client is stopped before the scope is cancelled.
        DeliveryClient.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The messages channel uses high importance for heads-up alerts, and the service channel uses
     * minimum importance to keep the ongoing notification quiet.
     */
    private fun createChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES,
                "Nachrichten",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Neue verschlüsselte Nachrichten" },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                "Verbindung",
                NotificationManager.IMPORTANCE_MIN,
            ).apply { description = "Hält die verschlüsselte Verbindung im Hintergrund" },
        )
    }

    /**
     * Ongoing with no timestamp; tapping it opens the app without a chat extra.
     */
    private fun buildServiceNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Wspr")
            .setContentText("Verschlüsselt verbunden")
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent(null))
            .build()

    /**
     * The request code is the chat id's hashCode, so each chat keeps its own PendingIntent. Under
     * FLAG_UPDATE_CURRENT, a shared code would overwrite the extra; null, or two ids with equal
     * hashes, share one.
     */
    private fun openAppIntent(chatId: String?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (chatId != null) putExtra(EXTRA_CHAT_ID, chatId)
        }
        return PendingIntent.getActivity(
            this,
            chatId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returning null means the service cannot be bound, only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_SERVICE = "service"
        /** Intent extra with the chat to open; the notification intents put it as "chatId". */
        const val EXTRA_CHAT_ID = "chatId"
        private const val ONGOING_ID = 1

        /** Starts the service if a user is registered. */
        fun ensureRunning(context: Context) {
            // Returns before starting anything when no user is registered, just as onStartCommand
            // stops itself in that case.
            if (RegistrationStore.currentUserId(context) == null) return
            context.startForegroundService(Intent(context, MessageListenerService::class.java))
        }
    }
}
