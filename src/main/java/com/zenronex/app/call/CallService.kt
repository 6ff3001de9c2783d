/*
 * Keeps an ongoing call running as a foreground service. Each start reads the current CallManager
 * state to pick the notification title and the foreground type. It then watches that state and
 * stops itself once the phase is ENDED or IDLE. The watcher runs in a main-thread scope that
 * onDestroy cancels.
 */
package com.zenronex.app.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Foreground service (type microphone|camera) that keeps ongoing calls alive. */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val state = CallManager.state.value
        val title = if (state.isGroup) "Gruppenanruf" else state.peerName
        // Foreground types are passed only on API 30 (R) and above; below that the value is 0. For
        // example, a video call on API 30 gives MICROPHONE or CAMERA, while an audio call gives
        // MICROPHONE alone.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (state.isVideo) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        } else 0
        ServiceCompat.startForeground(this, 43, CallNotifications.ongoing(this, title), type)

        // Stop the service once the call is over.
        scope.launch {
            CallManager.state.collect { s ->
                if (s.phase == CallPhase.ENDED || s.phase == CallPhase.IDLE) stopSelf()
            }
        }
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * startForegroundService requires the service to call startForeground promptly, and
         * onStartCommand does this first.
         */
        fun start(context: Context) {
            val intent = Intent(context, CallService::class.java)
            context.startForegroundService(intent)
        }
    }
}
