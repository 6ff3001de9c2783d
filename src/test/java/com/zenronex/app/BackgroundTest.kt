package com.zenronex.app

import android.app.Notification
import androidx.core.app.NotificationCompat
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.DeliveryClient
import com.zenronex.app.data.KeyMaintenance
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.push.MessageListenerService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J34-J36: the background service with only it running: notifications, their actions, prekey top-up. */
class BackgroundTest : AppTest() {

    private lateinit var me: String

    /** Registers this phone, runs only its background service, and has Bob open the chat with it. */
    private fun backgroundWithBob(): ChatRepository {
        me = RegistrationManager.register(phone.app, server.newInviteToken()).userId
        val repo = ChatRepository.get(phone.app).apply { addContact(bob.id, "Bob") }
        MessageListenerService.ensureRunning(phone.app)
        phone.settle()
        repo.sendText(bob.id, "Hallo $me")
        bob.peer.run("wait Hallo $me")
        bob.peer.run("tap Hallo $me")
        return repo
    }

    private fun lines(n: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages.orEmpty().map { it.text.toString() }

    /** The message notification showing [text], if any. */
    private fun note(text: String) = phone.notifications().firstOrNull { text in lines(it) }

    private fun bobWrites(text: String) {
        bob.peer.run("type Nachricht = $text")
        bob.peer.run("tap Senden")
    }

    @Test
    fun messageWhileOnlyTheServiceRunsIsNotifiedUnlessMuted() {
        val repo = backgroundWithBob()
        bobWrites("Hintergrund $me")
        phone.waitUntil(60) { note("Hintergrund $me") != null }
        repo.setMuted(bob.id, System.currentTimeMillis() + 3_600_000)
        bobWrites("Leise $me")
        phone.waitUntil(60) { repo.messages(bob.id).any { it.body == "Leise $me" } }
        Thread.sleep(3000) // the notifier handles it after it is stored
        repo.setMuted(bob.id, 0)
        bobWrites("Laut $me")
        phone.waitUntil(60) { note("Laut $me") != null }
        assertEquals(listOf("Hintergrund $me", "Laut $me"), lines(note("Laut $me")!!).filter { it.endsWith(me) })
    }

    @Test
    fun replyAndMarkReadFromTheNotification() {
        val repo = backgroundWithBob()
        bobWrites("Frage $me")
        phone.waitUntil(60) { note("Frage $me") != null }
        // A blank reply sends nothing and leaves the notification.
        phone.fire(note("Frage $me")!!, "Antworten", "  ")
        assertNotNull(note("Frage $me"))
        // A reply that cannot be sent (no network) leaves the notification and the chat unread.
        phone.network(false)
        phone.fire(note("Frage $me")!!, "Antworten", "Ohne Netz $me")
        Thread.sleep(3000)
        assertNotNull(note("Frage $me"))
        assertEquals(1, repo.chatList().single { it.chatId == bob.id }.unread)
        phone.network(true)
        phone.fire(note("Frage $me")!!, "Antworten", "Antwort $me")
        bob.peer.run("wait Antwort $me")
        phone.waitUntil { note("Frage $me") == null }

        bobWrites("Noch was $me")
        phone.waitUntil(60) { note("Noch was $me") != null }
        phone.fire(note("Noch was $me")!!, "Gelesen")
        phone.waitUntil { note("Noch was $me") == null }
        assertEquals(0, repo.chatList().single { it.chatId == bob.id }.unread)
        // Bob's tick for that message turns to read.
        val deadline = System.currentTimeMillis() + 20_000
        while (bob.peer.texts().let { t -> "gelesen" !in t.drop(t.lastIndexOf("Noch was $me")).take(4) }) {
            check(System.currentTimeMillis() < deadline) { "no read tick: ${bob.peer.texts()}" }
            bob.peer.run("wait 1")
        }
    }

    @Test
    fun deliveryReconnectsWhenTheServerClosesAndAQuickRestartLeavesNoSecondSocket() {
        val repo = backgroundWithBob()
        fun delivery() = server.state.byToken(RegistrationStore.authToken(phone.app))!!.socket
        phone.waitUntil { delivery() != null }
        // The server closes the socket, as on its restart: the app connects again at once.
        delivery()!!.close(1001, "Neustart")
        bobWrites("Nach Neustart $me")
        phone.waitUntil { note("Nach Neustart $me") != null }
        // Stopped and started again while the server is slow to answer the close (its state busy),
        // then stopped: the first socket's late close leaves no socket open, so nothing arrives
        // until the next start.
        synchronized(server.state) {
            DeliveryClient.stop()
            DeliveryClient.start(phone.app)
        }
        Thread.sleep(300)
        DeliveryClient.stop()
        bobWrites("Gestoppt $me")
        Thread.sleep(3000)
        assertTrue(repo.messages(bob.id).none { it.body == "Gestoppt $me" })
        DeliveryClient.start(phone.app)
        phone.waitUntil { repo.messages(bob.id).any { it.body == "Gestoppt $me" } }
    }

    private val http = OkHttpClient()

    private fun get(path: String, token: String) = http.newCall(
        Request.Builder().url(server.baseUrl + path).header("Authorization", "Bearer $token").build(),
    ).execute().use { JSONObject(it.body!!.string()) }

    @Test
    fun oneTimePrekeysAreToppedUpToHundredBelowTwenty() {
        me = RegistrationManager.register(phone.app, server.newInviteToken()).userId
        val token = RegistrationStore.authToken(phone.app)
        val body = JSONObject().put("inviteToken", server.newInviteToken()).put("registrationId", 7).put("identityKey", "AA==")
        val other = http.newCall(
            Request.Builder().url(server.baseUrl + "/v1/register")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { JSONObject(it.body!!.string()).getString("authToken") }
        fun count() = get("/v1/keycount", token).getInt("oneTimePreKeysRemaining")

        repeat(80) { get("/v1/keys/$me", other) }
        assertEquals(20, count())
        // At 20 nothing is added.
        KeyMaintenance.replenishIfNeeded(phone.app)
        assertEquals(20, count())
        get("/v1/keys/$me", other)
        phone.start()
        phone.waitUntil { count() == 100 }
    }
}
