/*
 * Handles the two notification action broadcasts built by MessageNotifier. It reads the chat id
 * extra and then works on a process-wide IO scope under goAsync. For a reply, it sends the typed
 * text and, only if sending succeeds, marks the chat read and cancels the notification. For
 * mark-read, it marks the chat read, ignores any error, and always cancels.
 */
package com.zenronex.app.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import com.zenronex.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Fuehrt Antwort aus dem Shade bzw. "Gelesen" aus, ohne die App zu starten. */
class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_REPLY = "com.zenronex.app.REPLY"
        const val ACTION_MARK_READ = "com.zenronex.app.MARK_READ"
        const val EXTRA_CHAT_ID = "chatId"
        const val KEY_REPLY = "reply_text"
        /**
         * Kept in the companion, so launched work is not tied to a receiver instance.
         * SupervisorJob keeps one failed launch from cancelling the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a chat id are ignored.
        val chatId = intent.getStringExtra(EXTRA_CHAT_ID) ?: return
        val appCtx = context.applicationContext
        val repo = ChatRepository.get(appCtx)

        when (intent.action) {
            ACTION_REPLY -> {
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_REPLY)?.toString()?.trim().orEmpty()
                // An empty or whitespace-only reply returns before goAsync, so nothing is left
                // pending.
                if (text.isEmpty()) return
                // goAsync keeps the broadcast alive after onReceive returns. finish must be
                // reached on every path, which is why the repository calls are wrapped in
                // runCatching.
                val pending = goAsync()
                scope.launch {
                    // A reply that could not be sent leaves the chat unread and the notification
                    // in place, so it can be given again.
                    if (runCatching { repo.sendText(chatId, text) }.isSuccess) {
                        // Nach der Antwort den Chat als gelesen markieren.
                        runCatching { repo.markRead(chatId) }
                        cancel(appCtx, chatId)
                    }
                    pending.finish()
                }
            }
            ACTION_MARK_READ -> {
                val pending = goAsync()
                scope.launch {
                    // A failure here is ignored, and the notification is still removed.
                    runCatching { repo.markRead(chatId) }
                    cancel(appCtx, chatId)
                    pending.finish()
                }
            }
        }
    }

    /**
     * Uses the same hashCode id as MessageNotifier.show. Clearing the history makes the next
     * message start a fresh list instead of bringing back old lines.
     */
    private fun cancel(context: Context, chatId: String) {
        context.getSystemService(NotificationManager::class.java)
            .cancel(chatId.hashCode())
        MessageNotifier.clear(chatId)
    }
}
