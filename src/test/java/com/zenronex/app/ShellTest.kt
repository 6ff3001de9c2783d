/*
 * Covers the app's shell flows on the simulated phone: first start and registration, refusal of a
 * reused invite token, restoring a backup during onboarding, opening a chat from a notification,
 * incoming shares, and the app lock. Tests either register through RegistrationManager before
 * phone.start, so the app opens on the chat list, or go through the onboarding screen. While the
 * app is stopped, state is wiped by deleting the kv rows or the database files.
 */
package com.zenronex.app

import android.content.Intent
import android.graphics.Bitmap
import com.zenronex.app.crypto.BackupCrypto
import com.zenronex.app.data.BackupManager
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.LockSettings
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexDb
import com.zenronex.app.push.MessageNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J1-J6: start, register, restore, notification taps, shares, app lock. */
class ShellTest : AppTest() {

    /**
     * Registers directly, without the UI, and returns the user id that the chat list later shows.
     */
    private fun register(): String = RegistrationManager.register(phone.app, server.newInviteToken()).userId

    @Test
    fun freshInstallShowsOnboardingAndRegisteredUserTheChatList() {
        phone.start()
        // With no stored registration, the app starts on the invite-token form.
        assertTrue(phone.has("Invite-Token"))
        phone.stop()
        val account = RegistrationManager.register(phone.app, server.newInviteToken())
        phone.start()
        phone.waitFor(account.userId)
        assertTrue(phone.has("Chats"))
        // Back on the chat list ends the screen; the launcher's icon brings it back.
        phone.back()
        assertTrue(runCatching { phone.main }.isFailure)
        phone.open()
        phone.waitFor(account.userId)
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
        // Deleting every kv row wipes the stored registration, so onboarding shows again and the
        // same token can be tried a second time.
        com.zenronex.app.data.ZenronexDb.get(phone.app).writableDatabase.execSQL("DELETE FROM kv")
        phone.start()
        // The leading space and trailing newline make sure the error comes from the token being
        // used, not from its formatting.
        phone.type("Invite-Token", " $token\n")
        phone.tap("Registrieren")
        phone.waitFor("Fehler:")
        // A refused registration must store no user.
        assertNull(RegistrationStore.currentUserId(phone.app))
    }

    private fun restoreWith(backup: File, code: String) {
        phone.tap("Backup wiederherstellen")
        phone.pick(backup.path)
        phone.type("Wiederherstellungs-Schlüssel", code)
        phone.tap("Wiederherstellen")
    }

    @Test
    fun restoreBackupDuringOnboardingOnlyWithItsRecoveryKey() {
        val me = register()
        val key = BackupCrypto.generateKey()
        // The backup is exported with a known key into the app's files directory, which survives
        // the database deletion below.
        val backup = File(phone.app.filesDir, "konto.wsprbak")
        backup.outputStream().use { BackupManager.export(phone.app, key, it) }
        ZenronexDb.closeAndReset()
        // Deletes the database file together with its -wal and -shm side files, so the app starts
        // like a fresh install.
        listOf("", "-wal", "-shm").forEach { File(ZenronexDb.databaseFile(phone.app).path + it).delete() }
        phone.start()

        // A too-short code and a well-formed but different key must both give the wrong-key error
        // and leave the app unregistered.
        restoreWith(backup, "ZZZZ")
        phone.waitFor("Fehler: Falscher Wiederherstellungs-Schlüssel")
        restoreWith(backup, BackupCrypto.encodeKey(BackupCrypto.generateKey()))
        phone.waitFor("Fehler: Falscher Wiederherstellungs-Schlüssel")
        assertNull(RegistrationStore.currentUserId(phone.app))

        val before = phone.main
        // Typed loosely: lower case, spaces for dashes. The app ends its process and starts anew.
        restoreWith(backup, BackupCrypto.encodeKey(key).lowercase().replace('-', ' '))
        phone.waitFor(me)
        // The restore ends the old activity, so a new instance must show the chats.
        assertTrue(phone.has("Chats") && phone.main !== before)
        // The new activity is started with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(phone.main.intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    private fun withBob(): ChatRepository {
        register()
        return ChatRepository.get(phone.app).apply { addContact(bob.id, "Bob") }
    }

    /**
     * A chat counts as open when the message field shows and the chat list title does not.
     */
    private fun chatOpen() = phone.has("Nachricht") && !phone.has("Chats")

    @Test
    fun notificationTapOpensItsChatFromColdStartAndOverSettings() {
        withBob()
        MessageNotifier.show(phone.app, bob.id, "Bob", "Hallo")
        // single() also checks that exactly one notification was posted.
        val note = phone.notifications().single()
        phone.fire(note, "tap")
        phone.waitUntil { chatOpen() }
        phone.back()
        phone.tap("+")
        phone.tap("Settings")
        assertTrue(phone.has("Einstellungen"))
        // The same notification is tapped again while Settings is on top, and it must still bring
        // up the chat.
        phone.fire(note, "tap")
        phone.waitUntil { chatOpen() }
    }

    private fun image(name: String) = File(phone.app.cacheDir, name).apply {
        // Writes an 8x8 PNG into the cache directory and returns its path.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Test
    fun sharedFilesGoToThePickedChatsComposer() {
        withBob()
        phone.share(listOf(image("a.png"), image("b.png")))
        phone.waitFor("Teilen mit")
        phone.waitFor("Bob")
        phone.tap("Bob")
        // Two shared files arrive as media in Bob's composer, together with a caption field.
        phone.waitFor("2 Medien")
        assertTrue(phone.has("Foto beschriften"))
        phone.back()
        // Two back presses leave the composer and then the chat, with the app still running.
        phone.back()
        // While running: a text-only share opens no picker, a single file does.
        phone.share(emptyList(), "nur Text")
        assertFalse(phone.has("Teilen mit"))
        phone.share(listOf(image("c.png")))
        phone.waitFor("Teilen mit")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("An Bob")
    }

    @Test
    fun appLockShowsNothingUntilTheDeviceCredentialIsConfirmed() {
        val me = register()
        // The lock is switched on in the store before the first start.
        LockSettings.setEnabled(phone.app, true)
        // No device credential set up: nothing to ask for.
        phone.start().waitFor(me)
        phone.stop()
        phone.screenLock(true)
        phone.start()
        // With a device credential set, no text at all is shown until the credential is confirmed.
        assertEquals(emptyList<String>(), phone.texts())
        phone.confirm(false)
        assertTrue(runCatching { phone.main }.isFailure)
        phone.open()
        // Reopening after a cancelled confirmation asks again and still shows nothing.
        assertEquals(emptyList<String>(), phone.texts())
        phone.confirm(true)
        phone.waitFor(me)
    }
}
