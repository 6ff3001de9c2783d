package com.zenronex.app

import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.RegistrationManager
import org.junit.Assert.assertEquals
import org.junit.Test

/** J14-J20, J28-J33: the chat screen, with a second phone as the other account. */
class ChatTest : AppTest() {

    /** Registers this phone, adds the other phone as "Bob" and opens the chat list. */
    private fun withBob(): ChatRepository {
        RegistrationManager.register(phone.app, server.newInviteToken())
        val repo = ChatRepository.get(phone.app)
        repo.addContact(bob.id, "Bob")
        phone.start()
        return repo
    }

    @Test
    fun textGoesBothWaysWithDeliveryAndReadReceipts() {
        val repo = withBob()
        phone.tap("Bob")
        phone.type("Nachricht", "Hallo Bob")
        phone.tap("Senden")
        phone.waitUntil { repo.messages(bob.id).singleOrNull()?.status == 1 }
        bob.peer.run("wait Hallo Bob")
        bob.peer.run("tap Hallo Bob")
        phone.waitUntil { repo.messages(bob.id).single().status == 2 }
        bob.peer.run("type Nachricht = Hallo zurück")
        bob.peer.run("tap Senden")
        phone.waitFor("Hallo zurück")
        bob.peer.run("back")
    }
}
