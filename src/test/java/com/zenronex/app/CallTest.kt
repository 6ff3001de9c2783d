package com.zenronex.app

import android.app.NotificationManager
import android.os.Looper
import android.os.Vibrator
import com.zenronex.app.call.CallManager
import com.zenronex.app.call.CallPhase
import com.zenronex.app.call.Ringer
import com.zenronex.app.call.WebRtcCore
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.RegistrationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J47-J49: calls between this phone and Bob, and the rules for call signals they rest on. */
class CallTest : AppTest() {

    private lateinit var me: String
    private lateinit var repo: ChatRepository
    private val call get() = CallManager.state.value

    /** Registers this phone with Bob as a contact; with [bobOpensChat] Bob then has this phone's chat open. */
    private fun withBob(bobOpensChat: Boolean = false, start: Boolean = true) {
        me = RegistrationManager.register(phone.app, server.newInviteToken()).userId
        repo = ChatRepository.get(phone.app).apply { addContact(bob.id, "Bob") }
        if (start) phone.start()
        if (bobOpensChat) {
            repo.sendText(bob.id, "Hallo $me")
            bob.peer.run("wait Hallo $me")
            bob.peer.run("tap Hallo $me")
        }
    }

    /** Calls [chat] from its header, answering the permission prompt; the calling screen shows. */
    private fun dial(chat: String, video: Boolean) {
        phone.waitFor(chat)
        phone.tap(chat)
        phone.tap(if (video) "Videoanruf" else "Sprachanruf")
        phone.permissions(true)
        phone.waitFor("Anruf wird aufgebaut …")
    }

    /** Waits until Bob's (or [peer]'s) screen no longer shows [text] (his call screen closed). */
    private fun bobLoses(text: String, peer: Peer = bob.peer) {
        val end = System.currentTimeMillis() + 30_000
        while (text in peer.texts()) { check(System.currentTimeMillis() < end) { "still shows $text" }; Thread.sleep(300) }
    }

    private fun bobRings(kind: String) {
        bob.peer.run("wait $kind")
        assertTrue(bob.peer.run("notes").any { "$me: $kind" in it })
    }

    /** A call a failed test left open ends here, so Bob's call screen closes too. */
    @After
    fun endCall() {
        if (CallManager.isBusy()) CallManager.hangup(phone.app)
        CallManager.clearEnded()
    }

    @Test
    fun voiceAndVideoCallsRingBobOneToOneAndInAGroup() {
        withBob()
        repo.createGroup("Team $me", listOf(bob.id))
        dial("Bob", video = false)
        bobRings("Eingehender Anruf")
        phone.tap("Auflegen")
        bobLoses("Annehmen")
        phone.back()
        dial("Team $me", video = true)
        assertTrue(phone.has("Gruppenanruf"))
        bobRings("Eingehender Videoanruf")
        phone.tap("Auflegen")
        bobLoses("Annehmen")
        // Bob's missed call is logged in the group's chat.
        bob.peer.run("tap Team $me")
        bob.peer.run("wait Verpasster Videoanruf")
    }

    @Test
    fun bobDeclinesOrAcceptsAndThisPhoneRingsWhenBobCalls() {
        withBob(bobOpensChat = true)
        dial("Bob", video = false)
        bob.peer.run("wait Ablehnen")
        bob.peer.run("tap Ablehnen")
        phone.waitUntil { !phone.has("Anruf wird aufgebaut") }
        assertEquals(CallPhase.IDLE, call.phase)

        bob.peer.run("tap Sprachanruf")
        bob.peer.run("grant")
        val notes = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf(phone.app.getSystemService(Vibrator::class.java))
        // The service rings (notification 42, ringtone, vibration) and the ringing screen opens.
        val ringtone = Ringer::class.java.getDeclaredField("ringtone").apply { isAccessible = true }
        phone.waitUntil { notes.getNotification(42) != null && vibrator.pattern != null && phone.has("Annehmen") }
        // It rings on past the ringtone's length (3 s), as long as nobody answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue((ringtone.get(Ringer) as android.media.Ringtone).isPlaying)
        assertTrue(phone.describe(notes.getNotification(42)).endsWith("Eingehender Anruf"))
        phone.tap("Annehmen")
        phone.permissions(true)
        phone.waitFor("Verbunden")
        bob.peer.run("wait Verbunden")
        assertNull(notes.getNotification(42))
        assertTrue(vibrator.isCancelled)
        bob.peer.run("tap Auflegen")
        phone.waitUntil { call.phase == CallPhase.IDLE }
    }

    @Test
    fun muteCameraSwitchAndHangUpEndTheCallOnBothSidesWithACallRow() {
        withBob(bobOpensChat = true)
        dial("Bob", video = true)
        bob.peer.run("wait Annehmen")
        bob.peer.run("tap Annehmen")
        bob.peer.run("grant")
        phone.waitFor("Verbunden")
        bob.peer.run("wait Verbunden")
        assertTrue(phone.notifications().any { "Laufender Anruf" in phone.describe(it) })
        phone.tap("Mikrofon aus")
        assertFalse(call.micEnabled)
        phone.tap("Mikrofon an")
        assertTrue(WebRtcCore.frontCamera)
        phone.tap("Kamera wechseln")
        assertFalse(WebRtcCore.frontCamera)
        phone.tap("Kamera aus")
        assertFalse(call.camEnabled)
        assertTrue(call.micEnabled && phone.has("Kamera an"))
        phone.tap("Auflegen")
        phone.waitUntil { call.phase == CallPhase.IDLE && phone.notifications().none { "Laufender Anruf" in phone.describe(it) } }
        bobLoses("Auflegen")
        phone.waitUntil { repo.messages(bob.id).any { it.call != null } }
        val row = repo.messages(bob.id).single { it.call != null }.call!!
        assertTrue(row.video && !row.incoming && !row.missed && row.durationMs > 0)
        bob.peer.run("wait Eingehender Videoanruf")
        // The header's button, not the call row "Ausgehender Videoanruf", starts the next call.
        phone.tap("Videoanruf")
        phone.waitFor("Anruf wird aufgebaut …")
        phone.tap("Auflegen")
        bobLoses("Annehmen")
    }

    @Test
    fun aCallThatEndsAwayFromTheCallScreenLeavesNothingToTheNext() {
        withBob()
        dial("Bob", video = false)
        bob.peer.run("wait Annehmen")
        bob.peer.run("tap Annehmen")
        bob.peer.run("grant")
        phone.waitFor("Verbunden")
        phone.tap("Mikrofon aus")
        phone.back()
        bob.peer.run("tap Auflegen")
        phone.waitUntil { call.phase == CallPhase.ENDED }
        phone.tap("Sprachanruf")
        phone.waitFor("Anruf wird aufgebaut …")
        assertTrue(call.micEnabled)
        bob.peer.run("wait Annehmen")
        phone.tap("Auflegen")
        bobLoses("Annehmen")
        // The unanswered call has no duration.
        phone.waitUntil { repo.messages(bob.id).count { it.call != null } == 2 }
        assertEquals(0L, repo.messages(bob.id).last { it.call != null }.call!!.durationMs)
    }

    @Test
    fun aGroupCallRingsOnWhenOneDeclinesAndMeshesEveryoneWhoAccepts() {
        withBob()
        // Two more phones, Cem and Dan, so that Bob is left as the other tests find him.
        Peer(server.baseUrl).use { cem -> Peer(server.baseUrl).use { dan ->
            val cemId = cem.register(server.newInviteToken())
            val danId = dan.register(server.newInviteToken())
            repo.addContact(cemId, "Cem")
            repo.addContact(danId, "Dan")
            repo.createGroup("Runde $me", listOf(danId, cemId))
            dial("Runde $me", video = false)
            cem.run("wait Annehmen")
            dan.run("wait Ablehnen")
            dan.run("tap Ablehnen")
            // Dan drops out; Cem still rings and this phone still calls, until Cem accepts.
            phone.waitUntil { call.participants.none { it.userId == danId } }
            Thread.sleep(2000)
            assertEquals(CallPhase.OUTGOING, call.phase)
            cem.run("tap Annehmen")
            cem.run("grant")
            phone.waitFor("Verbunden")
            phone.tap("Auflegen")
            phone.waitUntil { call.phase == CallPhase.IDLE }
            bobLoses("Auflegen", cem)
            // Both accept, the one with the higher id first: the later one connects to him as well.
            phone.tap("Sprachanruf")
            phone.waitFor("Anruf wird aufgebaut …")
            val (first, later) = if (danId > cemId) dan to cem else cem to dan
            for (peer in listOf(first, later)) {
                peer.run("wait Annehmen")
                peer.run("tap Annehmen")
                peer.run("grant")
                peer.run("wait Verbunden")
            }
            val end = System.currentTimeMillis() + 30_000
            while (later.texts().count { it == "Verbunden" } < 2) { check(System.currentTimeMillis() < end) { "mesh: ${later.texts()}" }; Thread.sleep(300) }
            phone.tap("Auflegen")
        } }
    }

    private fun invite(callId: String, sentAt: Long?) = JSONObject().put("kind", "call-invite").put("callId", callId)
        .put("media", "audio").put("roster", JSONArray()).put("sn", "Bob").apply { sentAt?.let { put("sentAt", it) } }

    @Test
    fun staleInvitesAndSignalsOfAnotherCallAreIgnored() {
        withBob(start = false)
        val now = System.currentTimeMillis()
        CallManager.onSignal(phone.app, bob.id, invite("old", now - 61_000))
        CallManager.onSignal(phone.app, bob.id, invite("undated", null))
        assertEquals(CallPhase.IDLE, call.phase)
        CallManager.onSignal(phone.app, bob.id, invite("fresh", now))
        assertEquals(CallPhase.INCOMING to "fresh", call.phase to call.callId)
        CallManager.onSignal(phone.app, bob.id, JSONObject().put("kind", "call-leave").put("callId", "old"))
        assertEquals(CallPhase.INCOMING, call.phase)
        // The caller gives up while it rings: a missed call.
        CallManager.onSignal(phone.app, bob.id, JSONObject().put("kind", "call-leave").put("callId", "fresh"))
        assertEquals(CallPhase.ENDED, call.phase)
        CallManager.clearEnded()
        phone.waitUntil { repo.messages(bob.id).any { it.call?.missed == true } }
    }

    @Test
    fun aSecondCallWhileBusyIsAnsweredBusy() {
        // Cem: an account whose phone stays off, so this phone's call to him keeps ringing out.
        val cem = RegistrationManager.register(phone.app, server.newInviteToken()).userId
        withBob(bobOpensChat = true)
        repo.addContact(cem, "Cem")
        dial("Cem", video = false)
        val first = call.callId
        bob.peer.run("tap Sprachanruf")
        bob.peer.run("grant")
        // Bob's call ends at once, logged in his chat with this phone.
        bob.peer.run("wait Ausgehender Anruf")
        bobLoses("Auflegen")
        assertEquals(CallPhase.OUTGOING to first, call.phase to call.callId)
        assertNull(shadowOf(phone.app.getSystemService(NotificationManager::class.java)).getNotification(42))
        phone.tap("Auflegen")
    }
}
