/*
 * Tests the update section of the settings page and UpdateChecker against manifest and APK files
 * written into the server's UPDATES directory. release writes an APK and a JSON manifest naming
 * it, and installed changes the version the Robolectric package manager reports; that version
 * decides what counts as newer or older. The first test follows an alpha update through the
 * install permission, a checksum mismatch, a download held over a named pipe, and the install
 * intent. The second follows the rollback path through a backup, the Downloads collection and
 * uninstall. The third calls UpdateChecker directly for edge cases.
 */
package com.zenronex.app

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.data.ReleaseChannel
import com.zenronex.app.data.UpdateChecker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.random.Random

/** J45-J46: update channel, download, verification and install; roll back to stable. */
class UpdateTest : AppTest() {

    /** Puts a release on the server: its manifest (version.json / version-alpha.json) and its APK beside it. */
    private fun release(manifest: String, code: Int, name: String, apk: ByteArray, notes: String = "") {
        // The APK name is derived from the manifest name: "version-alpha.json" gives
        // "version-alpha.apk".
        val file = manifest.removeSuffix(".json") + ".apk"
        File(UPDATES, file).writeBytes(apk)
        File(UPDATES, manifest).writeText(
            JSONObject().put("versionCode", code).put("versionName", name).put("notes", notes).put("apk", file).toString(),
        )
    }

    /** The version the phone reports as installed. */
    private fun installed(code: Long, name: String) =
        shadowOf(phone.app.packageManager).getInternalMutablePackageInfo(phone.app.packageName).run {
            // Changes the shadow package info in place, so later version reads see this code and
            // name.
            longVersionCode = code
            versionName = name
        }

    private fun openSettings() {
        RegistrationManager.register(phone.app, server.newInviteToken())
        phone.start()
        phone.tap("+")
        phone.tap("Settings")
    }

    @Test
    fun alphaChannelOffersNewerVersionWhichDownloadsVerifiesAndInstalls() {
        // One million random bytes, so progress passes a two-digit percentage while the reader
        // waits at the halfway point.
        val apk = Random.nextBytes(1_000_000)
        release("version.json", 1, "1.0.0", Random.nextBytes(100))
        release("version-alpha.json", 2, "1.1.0-alpha", apk, "Neu: Sprachnachrichten")
        openSettings()
        // The installed version 1.0.0 equals the stable manifest's version, so only the alpha
        // channel has something to offer.
        phone.waitFor("Installiert: 1.0.0")
        phone.tap("Alpha")
        phone.waitFor("Version 1.1.0-alpha verfügbar")
        assertTrue(phone.has("Neu: Sprachnachrichten"))

        // Without the install permission the first tap opens its system setting.
        phone.tap("Herunterladen")
        // The first tap opens the system page for installing from unknown sources. allowInstalls
        // then grants the permission.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", phone.launched.last().action)
        phone.allowInstalls(true)

        // The server now serves other bytes than the manifest's hash: refused, nothing installed.
        File(UPDATES, "version-alpha.apk").writeBytes(apk.copyOf(1000))
        phone.tap("Herunterladen")
        phone.waitFor("Prüfsumme stimmt nicht")
        // No install intent may be launched after the checksum failure.
        assertTrue(phone.launched.none { it.action == Intent.ACTION_VIEW })

        // The download now goes into a pipe that the test drains: half, then (once a share shows) the rest.
        File(UPDATES, "version-alpha.apk").writeBytes(apk)
        val target = File(phone.app.cacheDir, "updates/version-alpha.apk")
        // A named pipe at the download target makes the app's writes block until the reader thread
        // consumes them. The thread reads 500,000 bytes, waits on the latch, then drains the rest.
        ProcessBuilder("mkfifo", target.path).start().waitFor()
        val half = CountDownLatch(1)
        val written = ByteArrayOutputStream()
        thread { target.inputStream().buffered().use { written.write(it.readNBytes(apk.size / 2)); half.await(); it.copyTo(written) } }
        phone.tap("Herunterladen")
        // Waits until a percentage from 10% to 99% shows. settle on each poll lets the UI catch up
        // while the download is held mid-way.
        phone.waitUntil { phone.settle(); phone.texts().any { it.matches(Regex("[1-9][0-9]%")) } }
        half.countDown()
        phone.waitUntil { phone.launched.any { it.action == Intent.ACTION_VIEW } }
        assertFalse(phone.has("Prüfsumme"))
        // Every byte must pass through the pipe in order, unchanged.
        assertArrayEquals(apk, written.toByteArray())
        val install = phone.launched.last()
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent points at the downloaded file in the cache's updates folder.
        assertTrue(install.data.toString().endsWith("/updates/version-alpha.apk"))
    }

    @Test
    fun rollbackFromAlphaOffersBackupStableApkInDownloadsAndUninstall() {
        val stable = Random.nextBytes(50_000)
        release("version.json", 1, "1.0.0", stable)
        release("version-alpha.json", 2, "1.1.0-alpha", Random.nextBytes(100))
        // Installed as alpha code 2, which makes stable code 1 older and offers it as a rollback.
        installed(2, "1.1.0-alpha")
        openSettings()
        phone.waitFor("Zurück zur stabilen Version 1.0.0")

        phone.tap("Backup erstellen")
        // A backup is made before rolling back. Its file must be non-empty once the key is noted.
        val backup = File.createTempFile("rollback", ".wspr").apply { deleteOnExit() }
        phone.pick(backup.path)
        phone.waitFor("Wiederherstellungsschlüssel")
        phone.tap("Notiert")
        assertTrue(backup.length() > 0)

        // The phone's Downloads collection: the first inserted row gets this stream.
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(phone.app.contentResolver)
        // Robolectric's resolver hands this stream to whoever opens row 1 of Downloads, which is
        // the first inserted row.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        phone.tap("Stabile Version herunterladen")
        phone.waitFor("Gespeichert unter Download/Wspr/")
        // Exactly one Downloads row is inserted, with its path and a file name built from the
        // stable versionName.
        val row = resolver.insertStatements.single().contentValues
        assertEquals("Download/Wspr", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("wspr-1.0.0.apk", row.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertArrayEquals(stable, saved.toByteArray())

        phone.tap("Wspr deinstallieren")
        assertEquals(Intent.ACTION_DELETE, phone.launched.last().action)
        // Uninstall targets the app's own package.
        assertEquals("package:com.zenronex.app", phone.launched.last().dataString)
    }

    @Test
    fun onlyNewerVersionsAreOfferedOnlyAnOlderStableIsARollbackAndBrokenManifestsGiveNothing() = runBlocking {
        val ctx = phone.app
        release("version.json", 1, "1.0.0", Random.nextBytes(100))
        release("version-alpha.json", 1, "1.0.0", Random.nextBytes(100))
        // With equal version codes, neither channel offers an update and there is no downgrade.
        assertNull(UpdateChecker.checkForUpdate(ctx, ReleaseChannel.STABLE))
        assertNull(UpdateChecker.checkForUpdate(ctx, ReleaseChannel.ALPHA))
        assertNull(UpdateChecker.checkDowngrade(ctx))
        installed(2, "1.1.0")
        // With installed code 2, stable code 1 is not an update but is offered as a downgrade.
        assertNull(UpdateChecker.checkForUpdate(ctx, ReleaseChannel.STABLE))
        assertEquals("1.0.0", UpdateChecker.checkDowngrade(ctx)?.versionName)

        // A manifest without versionCode gives null rather than an error, and so does a deleted
        // manifest.
        File(UPDATES, "version-alpha.json").writeText("{\"versionName\": \"9\", \"apk\": \"version-alpha.apk\"}")
        assertNull(UpdateChecker.checkForUpdate(ctx, ReleaseChannel.ALPHA))
        File(UPDATES, "version-alpha.json").delete()
        assertNull(UpdateChecker.checkForUpdate(ctx, ReleaseChannel.ALPHA))

        // An APK gone from the server after its manifest was read is a failed download.
        release("version-alpha.json", 3, "1.2.0", Random.nextBytes(100))
        // The update info is fetched while the APK still exists. Deleting the APK afterwards makes
        // the download fail with 404.
        val info = UpdateChecker.checkForUpdate(ctx, ReleaseChannel.ALPHA)!!
        File(UPDATES, "version-alpha.apk").delete()
        val error = runCatching { UpdateChecker.downloadAndVerify(ctx, info) {} }.exceptionOrNull()
        assertEquals("Download fehlgeschlagen (404)", error?.message)
    }
}
