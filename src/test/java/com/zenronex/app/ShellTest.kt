package com.zenronex.app

import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.data.RegistrationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J1-J6: start, register, restore, notification taps, shares, app lock. */
class ShellTest : AppTest() {

    @Test
    fun freshInstallShowsOnboardingAndRegisteredUserTheChatList() {
        phone.start()
        assertTrue(phone.has("Invite-Token"))
        phone.stop()
        val account = RegistrationManager.register(phone.app, server.newInviteToken())
        phone.start()
        phone.waitFor(account.userId)
        assertTrue(phone.has("Chats"))
    }

    @Test
    fun registerWithInviteTokenAndRefuseAUsedOne() {
        val token = server.newInviteToken()
        phone.start()
        phone.type("Invite-Token", token)
        phone.tap("Registrieren")
        phone.waitFor("Chats")
        val me = RegistrationStore.currentUserId(phone.app)
        assertNotNull(me)
        phone.waitFor(me!!)
        phone.stop()
        com.zenronex.app.data.ZenronexDb.get(phone.app).writableDatabase.execSQL("DELETE FROM kv")
        phone.start()
        phone.type("Invite-Token", " $token\n")
        phone.tap("Registrieren")
        phone.waitFor("Fehler:")
        assertNull(RegistrationStore.currentUserId(phone.app))
    }
}
