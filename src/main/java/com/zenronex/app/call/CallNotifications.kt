package com.zenronex.app.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.zenronex.app.CallActivity
import com.zenronex.app.R

/**
 * Benachrichtigungen fuer Anrufe: das Klingeln (id 42, von MessageListenerService gepostet)
 * und der laufende Anruf (id 43, CallService). Beide oeffnen die CallActivity.
 */
object CallNotifications {

    private const val CHANNEL_INCOMING = "calls_incoming"
    private const val CHANNEL_ONGOING = "calls_ongoing"
    const val INCOMING_ID = 42

    /** Ringing notification; it shows the CallActivity full screen on a locked device. */
    fun incoming(context: Context, peerName: String, isVideo: Boolean): Notification {
        createChannels(context)
        val open = openCallIntent(context)
        return NotificationCompat.Builder(context, CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(peerName)
            .setContentText(if (isVideo) "Eingehender Videoanruf" else "Eingehender Anruf")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build()
    }

    fun cancelIncoming(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(INCOMING_ID)
    }

    /** Notification of the running call, for the foreground CallService. */
    fun ongoing(context: Context, title: String): Notification {
        createChannels(context)
        return NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(title)
            .setContentText("Laufender Anruf")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(openCallIntent(context))
            .build()
    }

    private fun openCallIntent(context: Context): PendingIntent {
        val intent = Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The Ringer plays the ringtone, so the channel itself stays silent.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_INCOMING, "Eingehende Anrufe", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Klingeln bei eingehenden Anrufen"; setSound(null, null) },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ONGOING, "Laufende Anrufe", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Anzeige während eines Anrufs" },
        )
    }
}
