/*
 * Drives this phone's chat list against a second phone, Bob, through the UI and checks each result
 * on screen and in ChatRepository. It covers row order and content, search, adding contacts,
 * creating groups, renaming, muting, clearing history and deleting contacts. Every test first
 * calls open, which registers a fresh account, may add Bob and starts the app. The random tag
 * makes every name and message unique, so waits and searches on Bob's shared phone match only this
 * run. action opens an entry's long-press menu, and row reads an entry as a slice of the screen's
 * texts.
 */
package com.zenronex.app

import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.Contact
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.ui.msgTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J7-J13: the chat list, with the other phone as contact and group member. */
class ChatListTest : AppTest() {
    /**
     * Six characters of a random UUID, appended to names and messages so that lookups on the
     * shared other phone never match texts from earlier runs.
     */
    private val tag = java.util.UUID.randomUUID().toString().take(6)
    private val bobName = "Bob $tag"
    private lateinit var repo: ChatRepository
    private lateinit var me: String

    /** Registers this phone, adds the other phone as [contact] (unless null), runs [before] and waits for the chat list to show it (or, without one, the own id). */
    private fun open(contact: String? = bobName, before: () -> Unit = {}) {
        // Registration comes before the repository is fetched, and the contact is added before the
        // app starts. With contact null the wait is for the own id, which the empty state shows,
        // as the first test checks.
        me = RegistrationManager.register(phone.app, server.newInviteToken()).userId
        repo = ChatRepository.get(phone.app)
        contact?.let { repo.addContact(bob.id, it) }
        // Runs after the repository is ready but before start, so state such as a past mute time
        // is already stored when the list first draws.
        before()
        phone.start()
        phone.waitFor(contact ?: me)
    }

    /** Long-presses the entry [title] and taps [action] in its actions dialog. */
    private fun action(title: String, action: String) {
        phone.longPress(title)
        phone.tap(action)
    }

    /** The row of [title] as shown: title, time, last message, marks. */
    private fun row(title: String, size: Int) = phone.texts().dropWhile { it != title }.take(size)

    @Test
    fun listShowsChatsNewestFirstWithPreviewTimeUnreadAndMuteSearchFiltersEmptyStateShowsOwnId() {
        open(contact = null)
        assertTrue(phone.has("Keine Chats"))
        repo.setProfileName("Alice $tag")
        repo.addContact(bob.id, bobName)
        val gid = repo.createGroup("Gruppe $tag", listOf(bob.id))
        repo.sendText(bob.id, "Hallo $tag")
        bob.peer.run("wait Hallo $tag")
        bob.peer.run("tap Alice $tag")
        bob.peer.run("type Nachricht = Antwort $tag")
        bob.peer.run("tap Senden")
        bob.peer.run("back")
        phone.waitFor("Antwort $tag")
        repo.sendText("g:$gid", "Rundruf $tag")
        // Long.MAX_VALUE is a mute end no clock reaches, so the group stays muted and shows the
        // "stumm" mark.
        repo.setMuted("g:$gid", Long.MAX_VALUE)
        phone.waitFor("stumm")
        // Formats each chat's last sentAt with the list's own msgTime, so the expected times match
        // the shown text exactly.
        val times = listOf(bob.id, "g:$gid").map { msgTime(repo.messages(it).last().sentAt) }
        // The group row ends in the mute mark and has no unread count. Bob's row ends in "1", the
        // one unread reply.
        assertEquals(listOf("Gruppe $tag", times[1], "Rundruf $tag", "stumm"), row("Gruppe $tag", 4))
        assertEquals(listOf(bobName, times[0], "Antwort $tag", "1"), row(bobName, 4))
        // The group's message was sent after Bob's reply arrived, so newest-first puts the group
        // above Bob.
        assertTrue(phone.texts().indexOf("Gruppe $tag") < phone.texts().indexOf(bobName))

        // The lower-case query still matches "Gruppe", so the filter ignores case.
        phone.type("Search", "gruppe $tag")
        assertTrue(phone.has("Rundruf $tag"))
        assertFalse(phone.has("Antwort $tag"))
        // The search field is now found by the text it holds, not by its label.
        phone.type("gruppe $tag", "niemand $tag")
        // With no hit the list falls back to its empty state, which shows the own id.
        assertTrue(phone.has("Keine Chats") && phone.has(me))
    }

    @Test
    fun addContactByIdAndNameShowingTheRepositorysErrors() {
        open(contact = null)
        phone.tap("+")
        phone.tap("Add Contact")
        phone.type("Name", bobName)
        // Three rejected ids: a malformed one, the phone's own, and a well-formed one the server
        // does not know. Each must show its own error.
        for ((id, error) in listOf("WSPR-12" to "Ungültige User-ID", me to "deine eigene ID", "WSPR-2222-2222" to "Unbekannte ID")) {
            phone.type("User-ID", id)
            phone.tap("Hinzufügen")
            phone.waitFor(error)
        }
        assertEquals(emptyList<Contact>(), repo.contacts())
        // Surrounding spaces and lower case are accepted, and the contact is still stored under
        // bob.id as given.
        phone.type("User-ID", " ${bob.id.lowercase()} ")
        phone.tap("Hinzufügen")
        // The dialog closes only once the contact is added.
        phone.waitUntil { !phone.has("Kontakt hinzufügen") }
        phone.waitFor(bobName)
        assertEquals(listOf(Contact(bob.id, bobName)), repo.contacts())
    }

    @Test
    fun createGroupFromPickedContactsReachesTheMember() {
        open()
        phone.tap("+")
        phone.tap("Create Group")
        // An empty name is rejected before the member check is reached.
        phone.tap("Erstellen")
        phone.waitFor("Gruppenname fehlt")
        phone.type("Gruppenname", "Team $tag")
        phone.tap("Erstellen")
        phone.waitFor("Mindestens ein Mitglied")
        phone.tap(bobName)
        phone.tap("Erstellen")
        phone.waitUntil { !phone.has("Gruppe erstellen") }
        phone.waitFor("Team $tag")
        // The only group entry; group chat ids carry a "g:" prefix in front of the group id.
        val gid = repo.chatList().single { it.isGroup }.chatId.removePrefix("g:")
        assertEquals(listOf(bob.id), repo.group(gid)!!.members)
        // The other phone's list may be long: its search narrows it to this test's chats.
        bob.peer.run("type Search = $tag")
        // The finally block clears Bob's search even when the wait fails, so later tests see his
        // full list.
        try {
            bob.peer.run("wait Team $tag")
        } finally {
            bob.peer.run("type $tag = ")
        }
    }

    @Test
    fun renameContactFromItsActions() {
        open()
        action(bobName, "Kontakt umbenennen")
        phone.type("Name", "Robert $tag")
        phone.tap("Speichern")
        phone.waitUntil { !phone.has(bobName) && !phone.has("Kontakt umbenennen") }
        assertTrue(phone.has("Robert $tag"))
        assertEquals("Robert $tag", repo.contactName(bob.id))
    }

    @Test
    fun muteForEightHoursAndUnmuteFromTheEntryActions() {
        open()
        val before = System.currentTimeMillis()
        action(bobName, "8 Stunden stumm")
        phone.waitFor("stumm")
        // The mute end must fall within a minute after before plus 8 hours, which is 28,800,000
        // ms.
        assertTrue(repo.mutedUntil(bob.id) - before - 8 * 3_600_000L in 0..60_000)
        action(bobName, "Stummschaltung beenden")
        phone.waitUntil { !phone.has("stumm") }
        assertEquals(0L, repo.mutedUntil(bob.id))
    }

    @Test
    fun muteActionOffersMuteForAnExpiredMuteAndUnmuteForAForeverOne() {
        // A mute end one second in the past counts as unmuted: no mark, and the menu offers muting
        // again.
        open { repo.setMuted(bob.id, System.currentTimeMillis() - 1_000) }
        assertFalse(phone.has("stumm"))
        phone.longPress(bobName)
        assertTrue(phone.has("8 Stunden stumm"))
        phone.tap("Abbrechen")
        repo.setMuted(bob.id, Long.MAX_VALUE)
        phone.waitFor("stumm")
        // An endless mute offers "Stummschaltung aufheben", while a timed one offered
        // "Stummschaltung beenden".
        action(bobName, "Stummschaltung aufheben")
        phone.waitUntil { !phone.has("stumm") }
        assertEquals(0L, repo.mutedUntil(bob.id))
    }

    @Test
    fun groupEntryOffersMuteAndArchiveButNoRenameOrDelete() {
        open()
        repo.createGroup("Runde $tag", listOf(bob.id))
        phone.waitFor("Runde $tag")
        phone.longPress("Runde $tag")
        assertTrue(phone.has("8 Stunden stumm") && phone.has("Verlauf löschen"))
        assertFalse(phone.has("Kontakt umbenennen") || phone.has("Kontakt löschen"))
    }

    @Test
    fun archiveActionClearsTheChatHistory() {
        open()
        repo.sendText(bob.id, "Weg damit $tag")
        phone.waitFor("Weg damit $tag")
        // Clearing the history removes the messages but keeps the entry in the list.
        action(bobName, "Verlauf löschen")
        phone.waitUntil { !phone.has("Weg damit $tag") }
        assertTrue(phone.has(bobName))
        assertEquals(0, repo.messages(bob.id).size)
    }

    @Test
    fun deleteContactOnlyAfterConfirming() {
        open()
        repo.sendText(bob.id, "Bis bald $tag")
        action(bobName, "Kontakt löschen")
        // Cancelling the confirmation keeps the contact.
        phone.tap("Abbrechen")
        assertTrue(phone.has(bobName))
        action(bobName, "Kontakt löschen")
        phone.tap("Löschen")
        // Confirming removes both the contact and its messages, which leaves the list empty.
        phone.waitFor("Keine Chats")
        assertEquals(emptyList<Contact>(), repo.contacts())
        assertEquals(0, repo.messages(bob.id).size)
    }
}
