/*
 * Drives the settings page of the app on a simulated phone and checks each action two ways: by
 * what the screen shows, and by the store or server API the action should change. Each test goes
 * through openSettings, which registers an account, lets the test prepare it, starts the app and
 * navigates to the page. Assertions read screen texts with after, which returns the text that
 * follows a label in the order phone.texts lists them. The companion holds one lazily created
 * owner account shared by every test in the run, so fresh owner keys can be minted at any point.
 * restartIntoSettings and pixel serve only the theme test.
 */
package com.zenronex.app

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.provider.Settings
import android.util.Base64
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import com.zenronex.app.crypto.BackupCrypto
import com.zenronex.app.data.Account
import com.zenronex.app.data.BackupManager
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.LockSettings
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ThemeSettings
import com.zenronex.app.data.ZenronexApi
import com.zenronex.app.data.ZenronexDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J37-J44: the settings page, opened from the chat list's "+" menu, against the relay server. */
class SettingsTest : AppTest() {

    /** Registers this phone, runs [setup] with its account, starts the app and opens Settings. */
    private fun openSettings(setup: (Account) -> Unit = {}): Account {
        // Registration happens before phone.start, so the app comes up already registered on the
        // chat list instead of onboarding. setup runs in between, so whatever it changes is in
        // place when the app loads.
        val me = RegistrationManager.register(phone.app, server.newInviteToken())
        setup(me)
        phone.start()
        toSettings()
        return me
    }

    private fun toSettings() {
        phone.tap("+")
        phone.tap("Settings")
        // Waiting for the profile heading makes sure callers act on the fully opened page and not
        // on the menu.
        phone.waitFor("PROFIL")
    }

    /** The text shown right after [label]. */
    private fun after(label: String) = phone.texts().let { it[it.indexOf(label) + 1] }

    @Test
    fun profileNameTravelsWithMessagesAvatarIsSetAndRemovedAndIdIsCopied() {
        // The contact is added before the app starts, so Bob is already on the chat list when the
        // test returns there to send a message.
        val me = openSettings { ChatRepository.get(phone.app).addContact(bob.id, "Bob") }
        val repo = ChatRepository.get(phone.app)
        // The nanoTime suffix makes the name unique per run, so the check on Bob's side cannot
        // match a name left over from an earlier test.
        val name = "Anna ${System.nanoTime() % 1_000_000}"
        phone.type("Name", name)
        phone.tap("Speichern")
        // Saving completes asynchronously, so the test polls the repository. Once the name is
        // stored, the save button is expected to be gone.
        phone.waitUntil { repo.profileName() == name }
        assertFalse(phone.has("Speichern"))

        phone.tap("Auswählen")
        val png = File.createTempFile("avatar", ".png")
        // Writes a real 40x30 PNG for the picker. The test checks only that some avatar bytes get
        // stored, not their size.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        phone.pick(png.path)
        phone.waitFor("Profilbild gesetzt")
        assertTrue(repo.profileAvatar()!!.isNotEmpty())
        phone.tap("Entfernen")
        phone.waitUntil { repo.profileAvatar() == null }
        assertTrue(phone.has("Kein Profilbild"))

        phone.tap("Kopieren")
        // The clipboard's first item must equal the account's user id exactly, with nothing added
        // around it.
        assertEquals(me.userId, phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(phone.has("Kopiert"))

        // Goes back from the settings page to the chat list.
        phone.tap("‹")
        phone.waitFor("Bob")
        phone.tap("Bob")
        val text = "Profiltest ${System.nanoTime()}"
        phone.type("Nachricht", text)
        phone.tap("Senden")
        // Blocks until Bob's peer has received this exact text. Bob's shown texts must then
        // include the profile name, which shows the name was sent along with the message; the
        // assertion message prints all of them.
        bob.peer.run("wait $text")
        val onBob = bob.peer.texts()
        assertTrue(onBob.toString(), name in onBob)
    }

    @Test
    fun memberClaimsOwnerKeyOnlyWithTheRightKey() {
        // Minted through the shared owner account before the app starts, so only the server knows
        // the key.
        val key = ZenronexApi.mintOwnerKey(owner.authToken, "J38")
        val me = openSettings()
        phone.waitFor("Einlösen")
        // A plain member sees the key field but not the invite button.
        assertFalse(phone.has("Invite-Code erzeugen"))
        phone.type("Hauptadmin-Schlüssel", "falsch")
        phone.tap("Einlösen")
        phone.waitFor("Schlüssel ungültig")
        // The wrong key must leave the server role unchanged.
        assertEquals("member", ZenronexApi.myRole(me.authToken))
        // The surrounding spaces check that the input is trimmed before it is sent to the server.
        phone.type("Hauptadmin-Schlüssel", " $key ")
        phone.tap("Einlösen")
        phone.waitFor("Du bist Hauptadmin")
        assertTrue(phone.has("Rollen verwalten"))
        assertEquals("owner", ZenronexApi.myRole(me.authToken))
    }

    @Test
    fun adminCreatesInviteThatRegistersAnAccountButCannotManageRoles() {
        // Admin is granted on the server before the start, so the page loads with the admin role.
        openSettings { ZenronexApi.grantAdmin(owner.authToken, it.userId) }
        phone.waitFor("Du bist Admin")
        assertFalse(phone.has("Rollen verwalten"))
        phone.tap("Invite-Code erzeugen")
        phone.waitFor("Neuer Invite-Code")
        // The code shown right after its heading is used directly against the server to register a
        // further account.
        ZenronexApi.register(after("Neuer Invite-Code"), 7, "BQ==")
    }

    @Test
    fun ownerGrantsAndRevokesAdminAndMintsKeyShownUsedOnceClaimed() {
        val other = account()
        // Makes the phone's account an owner with a freshly minted key that has an empty label.
        openSettings { ZenronexApi.claimOwner(it.authToken, ZenronexApi.mintOwnerKey(owner.authToken, "")) }
        phone.tap("Rollen verwalten")
        phone.waitFor("Suchen")
        phone.type("Suchen", other.userId)
        // Searching by user id narrows the list to that account, and its role text follows the id.
        assertEquals("Mitglied", after(other.userId))
        phone.tap("Admin ernennen")
        phone.waitFor("Entziehen")
        assertEquals("admin", ZenronexApi.myRole(other.authToken))
        phone.tap("Entziehen")
        // The first revoke tap only opens a confirmation. Cancelling it must leave the server role
        // at admin.
        phone.tap("Abbrechen")
        assertEquals("admin", ZenronexApi.myRole(other.authToken))
        phone.tap("Entziehen")
        assertTrue(phone.has("Admin entziehen?"))
        // This tap hits the dialog's confirm button, which carries the same label as the row
        // button.
        phone.tap("Entziehen")
        phone.waitFor("Admin ernennen")
        assertEquals("member", ZenronexApi.myRole(other.authToken))

        // A unique label finds this key's row among the keys that other tests minted on the shared
        // server.
        val label = "Schlüssel ${System.nanoTime()}"
        phone.type("Label", label)
        phone.tap("Schlüssel erzeugen")
        phone.waitFor("einmalig sichtbar")
        phone.waitFor(label)
        // The key's text directly follows the heading, which says the key is shown only once.
        val key = after("Neuer Schlüssel — einmalig sichtbar")
        assertEquals("Noch offen", after(label))
        ZenronexApi.claimOwner(other.authToken, key)
        // Leaving the roles page and reopening it reloads the list, so the key's status now names
        // the account that claimed it through the API.
        phone.tap("‹")
        phone.tap("Rollen verwalten")
        phone.waitFor(label)
        assertEquals("Eingelöst von ${other.userId}", after(label))
    }

    @Test
    fun batteryExemptionAndNotificationSettingsOpenTheSystemPages() {
        openSettings()
        phone.tap("Akku-Optimierung ausnehmen")
        phone.tap("System-Benachrichtigungen")
        // The last two launched intents, in the order of the taps.
        val (battery, notes) = phone.launched.takeLast(2)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery request is addressed to the app's own package through a package: URI.
        assertEquals("package:${phone.app.packageName}", battery.dataString)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notes.action)
        assertEquals(phone.app.packageName, notes.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun appLockTurnsOnOnlyWithDeviceCredentialAndThenGuardsTheStart() {
        openSettings()
        // Without a screen lock the toggle is refused with a hint, and the stored setting stays
        // off.
        phone.toggle("App-Sperre")
        assertTrue(phone.has("Kein Geräteschutz"))
        assertFalse(LockSettings.isEnabled(phone.app))
        phone.screenLock(true)
        phone.toggle("App-Sperre")
        assertFalse(phone.has("Kein Geräteschutz"))
        assertTrue(LockSettings.isEnabled(phone.app))

        // After the restart the lock hides the chat list. A failed confirmation ends the activity,
        // so phone.main throws. A new start followed by a successful confirmation shows the chats.
        phone.stop()
        phone.start()
        assertFalse(phone.has("Chats"))
        phone.confirm(false)
        assertTrue(runCatching { phone.main }.isFailure)
        phone.start()
        phone.confirm(true)
        phone.waitFor("Chats")
    }

    @Test
    fun ownKeyFingerprintIsShown() {
        val me = openSettings()
        // The expected fingerprint is built from the identity key the server publishes for this
        // account.
        val identity = Base64.decode(ZenronexApi.fetchBundle(me.authToken, me.userId).identityKeyB64, Base64.DEFAULT)
        // The first byte is dropped and each remaining byte is written as two lowercase hex
        // digits, then grouped by four with spaces. For example, bytes 05 ab cd ef 01 become "abcd
        // ef01".
        phone.waitFor(identity.drop(1).joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" "))
    }

    @Test
    fun darkThemeSwitchesAtOnceAndStaysAfterRestart() {
        openSettings()
        // Samples the screen before the switch, to compare against afterwards.
        val light = pixel()
        phone.tap("Dunkles Design")
        assertTrue(ThemeSettings.dark)
        // A different pixel right after the tap shows the theme applies without a restart.
        assertNotEquals(light, pixel())
        restartIntoSettings()
        assertTrue(ThemeSettings.dark)
        phone.tap("Dunkles Design")
        // Switching back must give exactly the light pixel again.
        assertEquals(light, pixel())
        restartIntoSettings()
        assertFalse(ThemeSettings.dark)
    }

    /**
     * Samples the pixel at (2, 2) of the first root node's screenshot. The test relies on that
     * pixel differing between the two themes.
     */
    private fun pixel() = compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().getPixel(2, 2)

    /** Ends the app and starts it as a new process would, with the theme read from the store. */
    private fun restartIntoSettings() {
        phone.stop()
        // Closes the database and resets it, so the next access reopens it from disk.
        ZenronexDb.closeAndReset()
        // Clears ThemeSettings' private loaded flag through reflection, so the next access reads
        // the store again. Without this, the in-memory value would carry over and the test would
        // not prove the theme was persisted.
        ThemeSettings::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(ThemeSettings, false)
        phone.start()
        toSettings()
    }

    @Test
    fun backupIsWrittenAndRestoresOnlyWithItsRecoveryKey() {
        val me = openSettings()
        phone.tap("Backup erstellen")
        val target = File.createTempFile("backup", ".wsprbak")
        phone.pick(target.path)
        phone.waitFor("Wiederherstellungsschlüssel")
        // The recovery key is thirteen groups of four uppercase letters or digits joined by
        // dashes; the first text matching that pattern is taken.
        val code = phone.texts().first { Regex("([0-9A-Z]{4}-){12}[0-9A-Z]{4}").matches(it) }
        phone.tap("Notiert")
        assertTrue(phone.has("Backup gespeichert."))
        phone.stop()

        // Deleting every kv row removes the registration, so only a restore can bring the user id
        // back.
        ZenronexDb.get(phone.app).writableDatabase.execSQL("DELETE FROM kv")
        assertThrows(BackupCrypto.BadKeyException::class.java) {
            // Restoring with a newly generated key must throw BadKeyException. The following null
            // check shows this failed attempt restored nothing.
            BackupManager.restore(phone.app, BackupCrypto.generateKey(), target.inputStream())
        }
        assertNull(RegistrationStore.currentUserId(phone.app))
        // The key is typed loosely, in lower case with spaces instead of dashes, and decodeKey
        // must still accept it.
        BackupManager.restore(phone.app, BackupCrypto.decodeKey(code.lowercase().replace('-', ' ')), target.inputStream())
        assertEquals(me.userId, RegistrationStore.currentUserId(phone.app))
    }

    /**
     * Companion members cannot reach the per-test server, so they use SERVER. That lets the lazy
     * owner outlive a single test.
     */
    companion object {
        /** A further server account, registered straight through the API. */
        private fun account(): Account = ZenronexApi.register(SERVER.newInviteToken(), 1, "BQ==")

        /** An owner of the server (with its start key, once per run), to mint fresh owner keys. */
        private val owner: Account by lazy { account().also { ZenronexApi.claimOwner(it.authToken, SERVER.ownerKey) } }
    }
}
