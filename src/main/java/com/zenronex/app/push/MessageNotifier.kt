/*
 * Builds one conversation notification per chat from incoming message previews. Each call to show
 * appends the preview to an in-memory per-chat history capped at six entries. It then rebuilds a
 * MessagingStyle from that history and posts it under the chat id's hash code. The notification
 * carries reply and mark-read broadcast actions for NotificationActionReceiver, plus a tap intent
 * that opens MainActivity with the chat id. The receiver later cancels by the same hash code and
 * calls clear, so the notification and its history are reset together.
 */
package com.zenronex.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput

import com.zenronex.app.MainActivity
import com.zenronex.app.R
import com.zenronex.app.data.ChatRepository

/**
 * Erstellt oder aktualisiert eine MessagingStyle-Notification pro Chat:
 * Nachrichten werden gesammelt (letzte 6), direkte Antwort im Shade + eine
 * "Gelesen"-Aktion. Beim Tippen wird der Chat direkt geoeffnet.
 */
object MessageNotifier {

    /**
     * When a seventh message arrives the oldest one is dropped, so the badge number set from
     * lines.size stays between 1 and 6.
     */
    private const val MAX_LINES = 6

    /**
     * A null sender means the line is shown under the notification title.
     */
    private data class Line(val sender: String?, val text: String, val at: Long)

    /**
     * Keyed by chat id and held only in memory. show and clear are synchronized on the object
     * because clear is called from the receiver's IO coroutine.
     */
    private val history = mutableMapOf<String, MutableList<Line>>()

    @Synchronized
    fun clear(chatId: String) { history.remove(chatId) }

    @Synchronized
    fun show(context: Context, chatId: String, title: String, preview: String) {
        // In Gruppen enthaelt die Vorschau "Sender: Text" — Zeilenabsender daraus.
        val isGroup = chatId.startsWith("g:")
        // Only chat ids starting with "g:" are split. In direct chats the whole preview becomes
        // the text.
        val (sender, text) = if (isGroup) splitGroupPreview(preview) else null to preview

        val lines = history.getOrPut(chatId) { mutableListOf() }
        lines += Line(sender, text, System.currentTimeMillis())
        // Trims from the front, so the newest six messages remain in arrival order.
        while (lines.size > MAX_LINES) lines.removeAt(0)

        // This Person is only the style's own user. Every added line is attributed to another
        // person.
        val me = Person.Builder().setName("Du").build()
        val style = NotificationCompat.MessagingStyle(me)
            .setConversationTitle(if (isGroup) title else null)
            .setGroupConversation(isGroup)
        for (l in lines) {
            // Unsplit lines fall back to the title. For example, "Anna: Hi" in a group shows under
            // Anna, while "Hi" in a direct chat titled Ben shows under Ben.
            val who = Person.Builder().setName(l.sender ?: title).build()
            style.addMessage(l.text, l.at, who)
        }

        val notification = NotificationCompat.Builder(context, MessageListenerService.CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(style)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openChatIntent(context, chatId))
            // Direkt im Shade antworten ...
            .addAction(replyAction(context, chatId))
            // ... oder die Nachricht als gelesen markieren.
            .addAction(markReadAction(context, chatId))
            // Anzahl der gesammelten Nachrichten als Badge-Zahl.
            .setNumber(lines.size)
            .build()

        // Re-posting under the same id replaces the chat's previous notification.
        // NotificationActionReceiver.cancel must compute the same value.
        context.getSystemService(NotificationManager::class.java)
            .notify(chatId.hashCode(), notification)
    }

    /** Ob der Chat stummgeschaltet ist; bei Fehlern false. */
    fun isMuted(context: Context, chatId: String): Boolean =
        runCatching { ChatRepository.get(context).isMuted(chatId) }.getOrDefault(false)

    /** "Anna: Hallo" -> ("Anna", "Hallo"). Kein/zu langes Praefix -> ohne Absender. */
    private fun splitGroupPreview(preview: String): Pair<String?, String> {
        val idx = preview.indexOf(": ")
        // "Anna: Hallo" gives idx 4 and ("Anna", "Hallo"). ": x" gives idx 0, and a preview
        // without the separator gives -1; both stay unsplit, as does a prefix longer than 40
        // characters.
        return if (idx in 1..40) preview.substring(0, idx) to preview.substring(idx + 2)
        else null to preview
    }

    private fun replyAction(context: Context, chatId: String): NotificationCompat.Action {
        val remoteInput = RemoteInput.Builder(NotificationActionReceiver.KEY_REPLY)
            .setLabel("Antworten").build()
        val i = Intent(context, NotificationActionReceiver::class.java)
            .apply { action = NotificationActionReceiver.ACTION_REPLY; putExtra(NotificationActionReceiver.EXTRA_CHAT_ID, chatId) }
        // Extras are not part of a PendingIntent's identity. With FLAG_UPDATE_CURRENT, a request
        // code shared between chats would overwrite another chat's chat id, so each chat gets its
        // own code. FLAG_MUTABLE lets the system add the typed text under KEY_REPLY.
        val pi = PendingIntent.getBroadcast(
            context, chatId.hashCode(), i,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(R.drawable.ic_send, "Antworten", pi)
            .addRemoteInput(remoteInput)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()
    }

    private fun markReadAction(context: Context, chatId: String): NotificationCompat.Action {
        val i = Intent(context, NotificationActionReceiver::class.java)
            .apply { action = NotificationActionReceiver.ACTION_MARK_READ; putExtra(NotificationActionReceiver.EXTRA_CHAT_ID, chatId) }
        // The "read_" prefix gives a request code separate from the reply action. The intent can
        // be immutable because nothing is filled in.
        val pi = PendingIntent.getBroadcast(
            context, ("read_" + chatId).hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(R.drawable.ic_check, "Gelesen", pi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }

    private fun openChatIntent(context: Context, chatId: String): PendingIntent {
        val i = Intent(context, MainActivity::class.java).apply {
            // With SINGLE_TOP, an existing MainActivity at the top of the task receives the intent
            // instead of a new instance being created.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The key comes from MessageListenerService, not from the receiver's EXTRA_CHAT_ID, so
            // MainActivity must read that key.
            putExtra(MessageListenerService.EXTRA_CHAT_ID, chatId)
        }
        return PendingIntent.getActivity(
            context, chatId.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
