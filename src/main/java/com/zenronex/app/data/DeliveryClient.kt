package com.zenronex.app.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Verbindet diese Installation mit dem Zustell-Kanal und verarbeitet eintreffende Umschläge.
 *
 * Bestätigt wird ein Umschlag erst, nachdem er angenommen wurde.
 */
object DeliveryClient {

    private const val TAG = "ZenronexDelivery"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var socket: WebSocket? = null

    /** Soll dauerhaft verbunden sein? */
    @Volatile
    private var wanted = false

    @Volatile
    private var attempt = 0

    fun start(context: Context) {
        // Does nothing until a user is registered; wanted stays unchanged.
        if (RegistrationStore.currentUserId(context) == null) return
        wanted = true
        // Application context, so the long-lived listener and scope hold no Activity.
        val app = context.applicationContext
        // Schlüsselvorrat im Hintergrund auffüllen; Fehler werden ignoriert.
        scope.launch { runCatching { KeyMaintenance.replenishIfNeeded(app) } }
        connect(app)
    }

    fun stop() {
        // Cleared before close so onClosed or onFailure finds wanted false and schedules no
        // reconnect.
        wanted = false
        socket?.close(1000, "app in background")
        socket = null
    }

    private fun connect(context: Context) {
        // Skips when stopped or already connected, so a delayed reconnect after stop() opens
        // nothing.
        if (!wanted || socket != null) return

        val request = Request.Builder()
            .url(ZenronexApi.WS_URL)
            .addHeader("Authorization", "Bearer ${RegistrationStore.authToken(context)}")
            .build()

        socket = ZenronexApi.client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open resets the backoff to one second.
                attempt = 0
                Log.i(TAG, "verbunden")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val root = JSONObject(text)
                    val id = root.getLong("id")
                    val payload = root.getJSONObject("payload")

                    val accepted = ChatRepository.get(context).onEnvelope(
                        payload.getString("senderId"),
                        payload.getInt("type"),
                        payload.getString("body"),
                    )
                    // Nur bestätigen, wenn der Umschlag angenommen wurde.
                    if (accepted) webSocket.send("""{"ack":$id}""")
                } catch (error: Throwable) {
                    // Ein einzelner unlesbarer Umschlag hält den Strom nicht auf.
                    Log.w(TAG, "Umschlag verworfen: ${error.message}")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Verbindung verloren: ${t.message}")
                // A socket that stop() already let go reports late; the current one stays.
                if (socket !== webSocket) return
                // Must be cleared before reconnecting, or connect() returns early on the stale
                // socket.
                socket = null
                scheduleReconnect(context)
            }

            // The server closes (e.g. on its restart): answering the close lets onClosed follow.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket !== webSocket) return
                socket = null
                scheduleReconnect(context)
            }
        })
    }

    private fun scheduleReconnect(context: Context) {
        if (!wanted) return
        // Shift is capped at 5: waits run 1 s, 2 s, 4 s, 8 s, 16 s, then 32 s for every later
        // attempt.
        val backoffMs = (1L shl attempt.coerceAtMost(5)) * 1000   // ≤ 32 s
        attempt++
        scope.launch {
            delay(backoffMs)
            connect(context)
        }
    }
}
