package com.zenronex.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J1-J6: start, register, restore, notification taps, shares, app lock. */
class ShellTest : AppTest() {

    private fun register(): String = RegistrationManager.register(phone.app, server.newInviteToken()).userId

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

    /** Stands in for the process end a restore ends with; keeps the restart intent the app started just before. */
    private class ExitTrap : SecurityManager() {
        @Volatile var restart: Intent? = null
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(status: Int) {
            restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
            throw kotlinx.coroutines.CancellationException("exit($status)")
        }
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
        val backup = File(phone.app.filesDir, "konto.wsprbak")
        backup.outputStream().use { BackupManager.export(phone.app, key, it) }
        ZenronexDb.closeAndReset()
        listOf("", "-wal", "-shm").forEach { File(ZenronexDb.databaseFile(phone.app).path + it).delete() }
        phone.start()

        restoreWith(backup, "ZZZZ")
        phone.waitFor("Fehler: Falscher Wiederherstellungs-Schlüssel")
        restoreWith(backup, BackupCrypto.encodeKey(BackupCrypto.generateKey()))
        phone.waitFor("Fehler: Falscher Wiederherstellungs-Schlüssel")
        assertNull(RegistrationStore.currentUserId(phone.app))

        val trap = ExitTrap()
        System.setSecurityManager(trap)
        try {
            // Typed loosely: lower case, spaces for dashes.
            restoreWith(backup, BackupCrypto.encodeKey(key).lowercase().replace('-', ' '))
            phone.waitUntil { trap.restart != null }
        } finally {
            System.setSecurityManager(null)
        }
        val restart = trap.restart!!
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        phone.stop()
        freshPhone()
        phone.start(restart)
        phone.waitFor(me)
        assertTrue(phone.has("Chats"))
    }

    private fun withBob(): ChatRepository {
        register()
        return ChatRepository.get(phone.app).apply { addContact(bob.id, "Bob") }
    }

    private fun chatOpen() = phone.has("Nachricht") && !phone.has("Chats")

    @Test
    fun notificationTapOpensItsChatFromColdStartAndOverSettings() {
        withBob()
        MessageNotifier.show(phone.app, bob.id, "Bob", "Hallo")
        val note = phone.notifications().single()
        phone.fire(note, "tap")
        phone.waitUntil { chatOpen() }
        phone.back()
        phone.tap("+")
        phone.tap("Settings")
        assertTrue(phone.has("Einstellungen"))
        phone.fire(note, "tap")
        phone.waitUntil { chatOpen() }
    }

    private fun image(name: String) = File(phone.app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let { FileProvider.getUriForFile(phone.app, "com.zenronex.app.fileprovider", it) }

    private fun share(action: String) = Intent(phone.app, MainActivity::class.java).setAction(action).setType("image/png")

    @Test
    fun sharedFilesGoToThePickedChatsComposer() {
        withBob()
        phone.start(share(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(image("a.png"), image("b.png"))))
        phone.waitFor("Teilen mit")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("2 Medien")
        assertTrue(phone.has("Foto beschriften"))
        phone.back()
        phone.back()
        // While running: a text-only share opens no picker, a single file does.
        val single = share(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        phone.app.startActivity(Intent(single).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "nur Text"))
        phone.settle()
        assertFalse(phone.has("Teilen mit"))
        phone.app.startActivity(single.putExtra(Intent.EXTRA_STREAM, image("c.png")))
        phone.settle()
        phone.waitFor("Teilen mit")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("An Bob")
    }

    @Test
    fun appLockShowsNothingUntilTheDeviceCredentialIsConfirmed() {
        val me = register()
        LockSettings.setEnabled(phone.app, true)
        // No device credential set up: nothing to ask for.
        phone.start().waitFor(me)
        phone.stop()
        val keyguard = phone.app.getSystemService(KeyguardManager::class.java)
        shadowOf(keyguard).setIsDeviceSecure(true)
        val ask = keyguard.createConfirmDeviceCredentialIntent("Wspr entsperren", null)!!
        phone.start()
        assertEquals(emptyList<String>(), phone.texts())
        val cancelled = phone.main
        shadowOf(cancelled).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        phone.stop()
        phone.start()
        assertEquals(emptyList<String>(), phone.texts())
        shadowOf(phone.main).receiveResult(ask, Activity.RESULT_OK, null)
        phone.waitFor(me)
    }
}
