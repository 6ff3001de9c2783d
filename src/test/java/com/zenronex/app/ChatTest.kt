/*
 * Tests the open chat screen of this phone against a second phone that plays Bob. It covers
 * messages and receipts, replies, reactions, forwarding, copying, deletion, in-chat search, mute,
 * clearing history, safety numbers, group administration, profile pictures and the repository's
 * refusals. withBob registers and names the account; chatWithBob also sends texts and opens Bob's
 * chat. Commands for Bob's phone go through onBob, and inBobsChat first narrows his list by the
 * tag. bobSees polls his screen until a condition holds. shows checks that texts appear in a row,
 * fill samples a bubble's colour and digits pulls out safety number groups.
 */
package com.zenronex.app

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.ui.msgTime
import com.zenronex.app.ui.theme.LightZenronexTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.Collections.indexOfSubList

/** J14-J20, J28-J33: the chat screen, with a second phone as the other account. */
class ChatTest : AppTest() {
    /**
     * A random six-character tag that keeps this run's names and texts apart from others on Bob's
     * phone.
     */
    private val tag = java.util.UUID.randomUUID().toString().take(6)

    /** This phone's profile name, as the other phone shows it. */
    private val me = "Alice $tag"

    /** Registers this phone as [me], adds the other phone as "Bob" and opens the chat list. */
    private fun withBob(): ChatRepository {
        // Registers before the repository is fetched, so the profile name and contact are stored
        // for the new account before the app starts.
        RegistrationManager.register(phone.app, server.newInviteToken())
        val repo = ChatRepository.get(phone.app)
        repo.setProfileName(me)
        repo.addContact(bob.id, "Bob")
        phone.start()
        phone.waitFor("Bob")
        return repo
    }

    /** As [withBob], with [texts] sent to Bob and his chat open. */
    private fun chatWithBob(vararg texts: String) = withBob().also { repo ->
        texts.forEach { repo.sendText(bob.id, it) }
        phone.tap("Bob")
        // Waits only for the last text; once it shows, the chat is ready for the test.
        texts.lastOrNull()?.let { phone.waitFor(it) }
    }

    private fun onBob(vararg commands: String) = commands.forEach { bob.peer.run(it) }

    /** On the other phone: finds the chat [title] by this test's tag, opens it, runs [block] and goes back. */
    private fun inBobsChat(title: String, block: () -> Unit) {
        // Searching by the tag first lets the wait find the title even in a long list on Bob's
        // phone.
        onBob("type Search = $tag", "wait $title", "tap $title")
        block()
        onBob("back")
    }

    /** Waits until the other phone's screen passes [ok]; returns its texts. */
    private fun bobSees(ok: (List<String>) -> Boolean): List<String> {
        // Polls for 30 seconds, running the peer's "wait 1" command between reads. On timeout it
        // fails with the last texts seen.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val t = bob.peer.texts()
            if (ok(t)) return t
            check(System.currentTimeMillis() < end) { "Bob sees $t" }
            onBob("wait 1")
        }
    }

    /**
     * indexOfSubList requires the given texts to appear next to each other in that order, as in
     * one bubble or row.
     */
    private fun shows(vararg row: String) = phone.texts().let { assertTrue("${row.toList()} in $it", indexOfSubList(it, row.toList()) >= 0) }

    /** The colour of the bubble with the text [text]. */
    private fun fill(text: String) = compose.onAllNodes(hasText(text)).onFirst()
        .captureToImage().asAndroidBitmap().let { it.getPixel(4, it.height / 2) }

    /** The digit groups of a safety number dialog. */
    private fun digits(texts: List<String>) =
        texts.flatMap { it.lines() }.map { it.trim() }.filter { it.matches(Regex("[0-9]{5}( +[0-9]{5})*")) }

    @Test
    fun openChatShowsSenderTimeTicksReactionsAndCallRowsTakesNewOnesLiveAndMarksThemRead() {
        val repo = withBob()
        val gid = repo.createGroup("Runde $tag", listOf(bob.id))
        repo.sendText("g:$gid", "Frage $tag")
        // Stores a missed incoming video call from Bob as a row in the group, next to the text.
        repo.logCall("g:$gid", bob.id, video = true, incoming = true, missed = true, durationMs = 0)
        phone.waitFor("Runde $tag")
        phone.tap("Runde $tag")
        phone.waitFor("Verpasster Videoanruf")
        assertTrue(phone.has("2 Mitglieder"))
        inBobsChat("Runde $tag") {
            // Bob reacts with 👍 to the question and replies, all inside the group chat.
            onBob("wait Frage $tag", "long Frage $tag", "tap 👍", "type Nachricht = Antwort $tag", "tap Senden")
        }
        phone.waitFor("Antwort $tag")
        // The tick turns to "gelesen" once Bob's open chat has read the question.
        phone.waitUntil { phone.has("👍") && phone.has("gelesen") }
        // The three messages come back in order: the text, the call row and Bob's answer.
        val (frage, call, antwort) = repo.messages("g:$gid")
        shows("Frage $tag", "👍", msgTime(frage.sentAt), "gelesen")
        shows("Verpasster Videoanruf", msgTime(call.sentAt))
        shows("Bob", "Antwort $tag", msgTime(antwort.sentAt))
        // The chat is open on this phone, so Bob's answer counts as read at once.
        assertEquals(0, repo.chatList().single { it.chatId == "g:$gid" }.unread)
    }

    @Test
    fun textGoesBothWaysWithDeliveryAndReadReceipts() {
        val repo = withBob()
        phone.tap("Bob")
        phone.type("Nachricht", "Hallo Bob")
        phone.tap("Senden")
        // Status 1 is expected once the text has gone out, and status 2 after Bob opens it, the
        // read receipt.
        phone.waitUntil { repo.messages(bob.id).singleOrNull()?.status == 1 }
        bob.peer.run("wait Hallo Bob")
        bob.peer.run("tap Hallo Bob")
        phone.waitUntil { repo.messages(bob.id).single().status == 2 }
        bob.peer.run("type Nachricht = Hallo zurück")
        bob.peer.run("tap Senden")
        phone.waitFor("Hallo zurück")
        bob.peer.run("back")
    }

    @Test
    fun replyCarriesItsQuoteToBothSides() {
        val repo = chatWithBob("Frage $tag")
        phone.longPress("Frage $tag")
        phone.tap("Antworten")
        // The reply bar quotes the own message as "Du" and offers a button to drop the reply.
        shows("Du", "Frage $tag", "Antwort verwerfen")
        phone.type("Nachricht", "Antwort $tag")
        phone.tap("Senden")
        phone.waitFor("Antwort $tag")
        assertFalse(phone.has("Antwort verwerfen"))
        shows("Du", "Frage $tag", "Antwort $tag")
        val (frage, antwort) = repo.messages(bob.id)
        // The reply refers to the quoted message by its mid.
        assertEquals(frage.mid, antwort.reply?.mid)
        // On Bob's side the quote shows under this phone's profile name.
        inBobsChat(me) { bobSees { indexOfSubList(it, listOf(me, "Frage $tag", "Antwort $tag")) >= 0 } }
    }

    @Test
    fun aReactionReplacesTheOwnOneAndTappingItAgainRemovesItOnBothSides() {
        val repo = chatWithBob("Reagier $tag")
        phone.longPress("Reagier $tag")
        phone.tap("👍")
        phone.waitFor("👍")
        phone.longPress("Reagier $tag")
        phone.tap("❤️")
        // A second reaction replaces the own first one instead of adding to it.
        phone.waitUntil { phone.has("❤️") && !phone.has("👍") }
        inBobsChat(me) { bobSees { "❤️" in it && "👍" !in it } }
        phone.longPress("Reagier $tag")
        phone.tap("❤️")
        phone.waitUntil { !phone.has("❤️") }
        // Tapping the same emoji again removes it, leaving no reactions in the repository.
        assertEquals(emptyList<Any>(), repo.messages(bob.id).single().reactions)
        inBobsChat(me) { bobSees { "Reagier $tag" in it && "❤️" !in it } }
    }

    @Test
    fun forwardSendsToTheChatsPickedInThePicker() {
        val repo = withBob()
        val gid = repo.createGroup("Team $tag", listOf(bob.id))
        repo.sendText(bob.id, "Weiter $tag")
        phone.tap("Bob")
        phone.waitFor("Weiter $tag")
        phone.longPress("Weiter $tag")
        phone.tap("Weiterleiten")
        phone.waitFor("Weiterleiten an")
        phone.waitFor("Team $tag")
        phone.tap("Team $tag")
        // The button counts the chats picked so far.
        phone.tap("Senden (1)")
        phone.waitUntil { repo.messages("g:$gid").any { it.mine && it.body == "Weiter $tag" } }
        // After sending, the phone is back on a chat screen whose header has the call button.
        assertTrue(phone.has("Sprachanruf"))
        // Forwarding leaves the source chat unchanged.
        assertEquals(1, repo.messages(bob.id).size)
        inBobsChat("Team $tag") { onBob("wait Weiter $tag") }
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        chatWithBob("Kopier $tag")
        phone.longPress("Kopier $tag")
        phone.tap("Text kopieren")
        val clip = phone.app.getSystemService(ClipboardManager::class.java).primaryClip
        assertEquals("Kopier $tag", clip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun deleteForMeKeepsItAtBobAndDeleteForEveryoneRemovesItThere() {
        val repo = chatWithBob("Eins $tag", "Zwei $tag")
        phone.longPress("Eins $tag")
        phone.tap("Löschen")
        // Deleting for me drops the message from this phone only.
        phone.tap("Für mich löschen")
        phone.waitUntil { !phone.has("Eins $tag") }
        phone.longPress("Zwei $tag")
        phone.tap("Löschen")
        phone.tap("Für alle löschen")
        // Deleting for everyone leaves a placeholder; the repository keeps that one message,
        // flagged deleted.
        phone.waitFor("Nachricht gelöscht")
        assertEquals(listOf(true), repo.messages(bob.id).map { it.deleted })
        // Bob still sees the first message and the placeholder in place of the second.
        inBobsChat(me) { bobSees { "Nachricht gelöscht" in it && "Eins $tag" in it && "Zwei $tag" !in it } }
    }

    @Test
    fun searchStepsThroughTheHitsAndHighlightsTheCurrentOne() {
        chatWithBob("Apfel eins $tag", "Birne $tag", "Apfel zwei $tag")
        // tealSoft marks the current hit and teal the other own bubbles.
        val (hit, plain) = LightZenronexTokens.let { listOf(it.tealSoft.toArgb(), it.teal.toArgb()) }
        phone.tap("Menü")
        phone.tap("Suchen")
        phone.type("Im Chat suchen", "apfel")
        // The search starts at the newest hit, the second of two.
        phone.waitFor("2/2")
        // Only the current hit is highlighted; the other hit keeps the plain colour, like the
        // non-matching bubble.
        assertEquals(listOf(plain, plain, hit), listOf("Apfel eins", "Birne", "Apfel zwei").map { fill("$it $tag") })
        phone.tap("Vorheriger Treffer")
        phone.waitFor("1/2")
        assertEquals(listOf(hit, plain), listOf("Apfel eins", "Apfel zwei").map { fill("$it $tag") })
        phone.tap("Nächster Treffer")
        phone.waitFor("2/2")
        phone.back()
        assertTrue(phone.has("Menü") && !phone.has("Im Chat suchen"))
        // Leaving search removes the highlight.
        assertEquals(plain, fill("Apfel zwei $tag"))
    }

    @Test
    fun muteForEightHoursAndUnmuteFromTheHeader() {
        val repo = chatWithBob()
        val before = System.currentTimeMillis()
        phone.tap("Menü")
        phone.tap("8 Stunden stumm")
        phone.waitUntil { "stumm" in phone.texts() }
        // The mute end must fall within a minute after before plus 8 hours.
        assertTrue(repo.mutedUntil(bob.id) - before - 8 * 3_600_000L in 0..60_000)
        phone.tap("Menü")
        phone.tap("Stummschaltung aufheben")
        phone.waitUntil { "stumm" !in phone.texts() }
        assertEquals(0L, repo.mutedUntil(bob.id))
    }

    @Test
    fun clearHistoryOnlyAfterConfirming() {
        val repo = chatWithBob("Alt $tag")
        phone.tap("Menü")
        phone.tap("Verlauf löschen")
        phone.tap("Cancel")
        assertTrue(phone.has("Alt $tag"))
        phone.tap("Menü")
        phone.tap("Verlauf löschen")
        phone.waitFor("Verlauf löschen?")
        phone.tap("Clear")
        phone.waitUntil { !phone.has("Alt $tag") }
        assertEquals(0, repo.messages(bob.id).size)
    }

    @Test
    fun safetyNumberIsTheSameOnBothSides() {
        val repo = chatWithBob("Hallo $tag")
        phone.tap(bob.id)
        phone.waitUntil { digits(phone.texts()).isNotEmpty() }
        val mine = digits(phone.texts())
        // The dialog's digit groups, joined without spaces, equal the repository's safety number.
        assertEquals(repo.safetyNumber(bob.id), mine.joinToString("").replace(" ", ""))
        phone.tap("Schließen")
        assertFalse(phone.has("Sicherheitsnummer"))
        inBobsChat(me) {
            onBob("wait Hallo $tag", "tap $me")
            // Bob's dialog shows the same digit groups.
            assertEquals(mine, digits(bobSees { digits(it).isNotEmpty() }))
        }
    }

    @Test
    fun groupInfoRenamesTogglesAdminRemovesAddsAndLeaves() {
        val repo = withBob()
        val gid = repo.createGroup("Team $tag", listOf(bob.id))
        inBobsChat("Team $tag") { onBob("type Nachricht = Moin $tag", "tap Senden") }
        phone.waitFor("Team $tag")
        phone.tap("Team $tag")
        phone.waitFor("Moin $tag")
        phone.waitFor("2 Mitglieder")
        phone.tap("2 Mitglieder")
        phone.waitFor("MITGLIEDER (2)")
        phone.tap("Bearbeiten")
        phone.type("Gruppenname", "Crew $tag")
        phone.tap("Sichern")
        phone.waitUntil { repo.group(gid)?.name == "Crew $tag" && !phone.has("Sichern") }
        phone.tap("⋯")
        phone.tap("Zu Admin machen")
        // Two "Admin" labels: this phone and, now, Bob.
        phone.waitUntil { phone.texts().count { it == "Admin" } == 2 }
        assertTrue(bob.id in repo.group(gid)!!.admins)
        phone.tap("⋯")
        phone.tap("Admin entziehen")
        phone.waitUntil { phone.texts().count { it == "Admin" } == 1 }
        phone.tap("⋯")
        // Removed while this phone has no network: Bob is not told, and his texts to the group are not taken.
        phone.network(false)
        phone.tap("Entfernen")
        phone.waitFor("MITGLIEDER (1)")
        phone.network(true)
        // Gives Bob's list a direct chat titled with this phone's name, which the next
        // inBobsChat(me) opens.
        repo.sendText(bob.id, "Hallo $tag")
        inBobsChat("Crew $tag") { onBob("type Nachricht = Noch da $tag", "tap Senden") }
        inBobsChat(me) { onBob("type Nachricht = Danach $tag", "tap Senden") }
        // Bob sent "Danach" after "Noch da", so once it has arrived the dropped group text can be
        // checked.
        phone.waitUntil { repo.messages(bob.id).any { it.body == "Danach $tag" } }
        assertTrue(repo.messages("g:$gid").none { it.body == "Noch da $tag" })
        // Tapping Bob in the info screen adds him back to the group.
        phone.tap("Bob")
        phone.waitFor("MITGLIEDER (2)")
        assertEquals(listOf(bob.id), repo.group(gid)!!.members)
        phone.tap("Gruppe verlassen")
        // Leaving deletes the group on this phone; Bob then sees one member.
        phone.waitUntil { repo.group(gid) == null && !phone.has("Crew $tag") }
        inBobsChat("Crew $tag") { onBob("wait 1 Mitglieder") }
    }

    @Test
    fun profilePictureIsOfferedOnceBothSidesWroteAndSharingSendsIt() {
        val repo = withBob()
        // An 8×8 red PNG, stored as Base64 text, serves as the profile picture.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        repo.setProfileAvatar(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
        repo.sendText(bob.id, "Hallo $tag")
        phone.tap("Bob")
        phone.waitFor("Hallo $tag")
        // The picture is not offered while only this phone has written.
        assertFalse(phone.has("Profilbild"))
        inBobsChat(me) {
            onBob("type Nachricht = Hi $tag", "tap Senden")
            phone.waitFor("Profilbild")
            phone.tap("Share")
            // the picture, described by the name, beside the name instead of the initials
            bobSees { t -> t.count { it == me } == 2 }
        }
        phone.waitUntil { !phone.has("Profilbild") }
        // The state the repository keeps for Bob after the picture was shared.
        assertEquals(1, repo.avatarShareState(bob.id))
    }

    @Test
    fun onlyOwnMessagesCanBeDeletedForEveryoneAndDeletedOnesOfferNoActionsAndAreNeitherFoundNorForwarded() {
        val repo = chatWithBob("Hallo $tag")
        inBobsChat(me) { onBob("type Nachricht = Von Bob $tag", "tap Senden") }
        phone.waitFor("Von Bob $tag")
        val (own, his) = repo.messages(bob.id)
        // Deleting Bob's message for everyone is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { repo.deleteForEveryone(his.id) }
        repo.deleteForEveryone(own.id)
        phone.waitFor("Nachricht gelöscht")
        // A deleted message no longer turns up in the chat search.
        assertEquals(emptyList<Long>(), repo.searchInChat(bob.id, "Hallo"))
        // Forwarding a deleted message is refused.
        assertThrows(IllegalArgumentException::class.java) { repo.forward(own.id, listOf(bob.id)) }
        phone.longPress("Nachricht gelöscht")
        // The placeholder's long press offers no actions.
        assertFalse(phone.has("Antworten") || phone.has("Für mich löschen"))
        phone.longPress("Von Bob $tag")
        // Bob's message offers only deleting for me, with no choice for everyone.
        assertTrue(phone.texts().let { "Für mich löschen" in it && "Löschen" !in it })
        phone.tap("Für mich löschen")
        // Only the own, deleted message remains.
        phone.waitUntil { repo.messages(bob.id).map { it.id } == listOf(own.id) }
    }

    @Test
    fun aMemberWhoIsNoAdminGetsNoGroupControlsAndTheRepositoryRefusesThem() {
        val repo = withBob()
        repo.sendText(bob.id, "Hallo $tag")
        // Bob creates the group with this phone as a member, so Bob is its only admin.
        onBob("wait $me", "tap +", "tap Create Group", "type Gruppenname = Bande $tag", "tap $me", "tap Erstellen")
        phone.waitFor("Bande $tag")
        val gid = repo.chatList().single { it.isGroup }.chatId.removePrefix("g:")
        phone.tap("Bande $tag")
        phone.waitFor("2 Mitglieder")
        phone.tap("2 Mitglieder")
        phone.waitFor("MITGLIEDER (2)")
        val shown = phone.texts()
        assertEquals(1, shown.count { it == "Admin" })
        // A non-admin gets no edit, member menu or add controls.
        assertFalse(listOf("Bearbeiten", "⋯", "HINZUFÜGEN").any { it in shown })
        val changes = listOf<() -> Unit>(
            { repo.renameGroup(gid, "Meine $tag") }, { repo.addGroupMembers(gid, listOf("WSPR-2222-2222")) },
            { repo.setGroupAdmin(gid, bob.id, false) }, { repo.removeGroupMember(gid, bob.id) },
        )
        // Each change is also refused by the repository itself, so the name stays as Bob set it.
        changes.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        assertEquals("Bande $tag", repo.group(gid)!!.name)
    }
}
