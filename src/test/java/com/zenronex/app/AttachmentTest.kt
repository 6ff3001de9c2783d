/*
 * Drives the app on one Robolectric phone against the test relay and checks attachments end to
 * end, with Bob's phone, shared by the class, as the receiver. Most tests first call register()
 * and openBob(), then steer the UI by visible texts. Bob is driven by text commands through
 * bob.peer.run, and bobOpens and bobSees let him find this chat and poll his screen. Results are
 * read back from ChatRepository, the database, or Robolectric shadows of the content resolver,
 * looper and video view.
 */
package com.zenronex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.pinch
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.RegistrationManager
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import com.zenronex.app.data.ZenronexDb
import com.zenronex.app.ui.VoiceRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.time.Duration

/** J21-J27: attachments from gallery, camera, files and the microphone; playing, viewing, opening them. */
class AttachmentTest : AppTest() {

    /**
     * The suffix makes the profile name differ per test. This matters because Bob is shared by the
     * class and finds this chat by searching for that name.
     */
    private val me = "Anna ${System.nanoTime() % 100000}"

    /**
     * Registers with a fresh invite token from the relay, adds Bob as contact "Bob", sets the
     * profile name, and returns the repository the checks read from.
     */
    private fun register(): ChatRepository {
        RegistrationManager.register(phone.app, server.newInviteToken())
        return ChatRepository.get(phone.app).apply { addContact(bob.id, "Bob"); setProfileName(me) }
    }

    private fun openBob() { phone.start(); phone.waitFor("Bob"); phone.tap("Bob") }

    private fun file(name: String, bytes: ByteArray) = File(phone.app.cacheDir, name).apply { writeBytes(bytes) }

    /** A 100 px PNG, white with a [color] square of [side] px in the middle. */
    private fun png(name: String, color: Int, side: Int = 100) = File(phone.app.cacheDir, name).apply {
        // Only side pixels from (100 - side) / 2 on are coloured. With side = 20 the square spans
        // pixels 40 to 59 on both axes, while the default of 100 fills the whole picture.
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val from = (100 - side) / 2
        for (x in from until from + side) for (y in from until from + side) bmp.setPixel(x, y, color)
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Bob finds [chat] with his list's search and opens it. */
    private fun bobOpens(chat: String = me) =
        listOf("wait $chat", "type Search = $chat", "tap $chat", "wait Nachricht").forEach { bob.peer.run(it) }

    /**
     * Looks at Bob's screen up to 40 times, running his "wait 1" command between looks. If the
     * text never appears, it fails with what he shows.
     */
    private fun bobSees(text: String) {
        repeat(40) { if (text in bob.peer.texts()) return; bob.peer.run("wait 1") }
        error("bob does not show $text: ${bob.peer.texts()}")
    }

    /**
     * The first root node, used for screenshots of the window.
     */
    private val root get() = phone.compose.onAllNodes(isRoot()).onFirst()

    @Test
    fun galleryPhotosAreCaptionedInTheComposerAndArriveWithBob() {
        val repo = register()
        openBob()
        phone.tap("Anhängen")
        phone.tap("Galerie")
        phone.pick(png("rot.png", Color.RED).path, png("blau.png", Color.BLUE).path)
        // Two picks show as "2 Medien". The first caption goes to the first picture, and tapping
        // blau.png selects it for the second caption.
        phone.waitFor("2 Medien")
        phone.type("beschriften", "Rote Wand")
        phone.waitFor("blau.png")
        phone.tap("blau.png")
        phone.type("beschriften", "Blaues Meer")
        phone.tap("Senden")
        phone.waitUntil { repo.messages(bob.id).size == 2 }
        assertEquals(listOf("Rote Wand" to "rot.png", "Blaues Meer" to "blau.png"), repo.messages(bob.id).map { it.body to it.attachment!!.name })
        bobOpens()
        bobSees("rot.png")
        bobSees("blau.png")
        assertTrue(bob.peer.texts().containsAll(listOf("Rote Wand", "Blaues Meer")))
    }

    @Test
    fun cameraAsksForPermissionThenItsPhotoAndVideoArriveWithBob() {
        val repo = register()
        openBob()
        phone.tap("Anhängen")
        phone.tap("Kamera")
        // A denied permission must show the error instead of opening the camera; the second try
        // grants it.
        phone.permissions(false)
        phone.waitFor("Kamera nicht möglich: Berechtigung fehlt")
        phone.tap("Anhängen")
        phone.tap("Kamera")
        phone.permissions(true)
        // CameraX finds its Camera2 configuration in the manifest; the picture and the film are the phone's camera's.
        assertTrue(ShadowLog.getLogs().none { "CameraXConfig.Provider" in it.msg.orEmpty() })
        phone.tap("Foto")
        phone.waitFor("Verwenden")
        phone.tap("Verwenden")
        phone.tap("Senden")
        phone.tap("Anhängen")
        phone.tap("Kamera")
        phone.tap("Video")
        assertTrue(phone.has("● Aufnahme"))
        // The recording runs while the main looper idles for 1.5 s. The check below expects the
        // video file to be at least 1500 bytes after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        phone.tap("Stopp")
        phone.waitFor("Verwenden")
        phone.tap("Verwenden")
        phone.tap("Senden")
        phone.waitUntil { repo.messages(bob.id).size == 2 }
        val (photo, video) = repo.messages(bob.id).map { it.attachment!! }
        assertEquals(listOf("image/jpeg", "video/mp4"), listOf(photo.mime, video.mime))
        assertTrue(File(video.localPath!!).length() >= 1500)
        bobOpens()
        bobSees(photo.name)
        bobSees("Video …")
        phone.tap("Anhängen")
        phone.tap("Kamera")
        // Closing the camera must return to the chat's composer.
        phone.tap("Schließen")
        assertTrue(phone.has("Nachricht") && !phone.has("Schließen"))
    }

    @Test
    fun pickedFileArrivesWithBobAsCardWithNameAndSize() {
        val repo = register()
        openBob()
        phone.tap("Anhängen")
        phone.tap("Beliebige Datei")
        // 700 bytes, which Bob is expected to see as "700 B".
        phone.pick(file("bericht.txt", ByteArray(700) { 'a'.code.toByte() }).path)
        phone.waitFor("bericht.txt")
        assertEquals("file", repo.messages(bob.id).single().attachment!!.kind)
        bobOpens()
        bobSees("bericht.txt")
        bobSees("700 B")
    }

    @Test
    fun receivedFileNotYetLocalIsDownloadedOnTapThenOpened() {
        val repo = register()
        repo.sendText(bob.id, "Hallo")
        openBob()
        bobOpens()
        bob.peer.run("type Nachricht = Hallo $me")
        bob.peer.run("tap Senden")
        phone.waitFor("Hallo $me")
        // Its first download fails: the server turns this phone away.
        val db = ZenronexDb.get(phone.app)
        val token = RegistrationStore.authToken(phone.app)
        // An invalid token in the key-value store makes the server refuse this phone, so the
        // received file stays undownloaded. The real token is put back before the tap.
        db.kvPut("auth_token", "abgelaufen")
        val list = File(phone.app.cacheDir, "liste.txt").apply { writeText("Milch, Brot") }
        bob.peer.run("tap Anhängen")
        bob.peer.run("tap Beliebige Datei")
        bob.peer.run("pick ${list.path}")
        bob.peer.run("wait liste.txt")
        phone.waitFor("tippen zum Laden")
        db.kvPut("auth_token", token)
        phone.tap("liste.txt")
        // "Milch, Brot" is 11 characters, so "11 B" shows once the download has the file.
        phone.waitUntil { "11 B" in phone.texts() }
        phone.tap("liste.txt")
        // The second tap opens the file. The single launched intent must be a text/plain view
        // whose content reads back the list.
        val view = phone.launched.single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("Milch, Brot", phone.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun voiceNoteRecordsWithTimerAndPeaksIsPreviewedAndSentButTooShortIsDropped() {
        val repo = register()
        openBob()
        phone.tap("Sprachnachricht")
        phone.permissions(true)
        phone.waitFor("Aufnahme beenden")
        // Stopping at once makes a take that is too short; it is dropped with a notice.
        phone.tap("Aufnahme beenden")
        phone.waitFor("Aufnahme zu kurz")
        phone.tap("Sprachnachricht")
        // 2.1 s pass for the UI's timer and for the device clock
        phone.compose.mainClock.advanceTimeBy(2100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        phone.settle()
        assertTrue("0:02" in phone.texts())
        phone.tap("Aufnahme beenden")
        assertTrue(phone.has("Aufnahme verwerfen"))
        phone.tap("Senden")
        phone.waitUntil { repo.messages(bob.id).isNotEmpty() }
        val note = repo.messages(bob.id).single().attachment!!
        assertEquals("voice", note.kind)
        // The stored duration must lie between the 2.1 s waited and 2.5 s. The peaks must number
        // at least 20 and not all be equal.
        assertTrue(note.durationMs in 2100..2500)
        assertTrue(note.peaks.toString(), note.peaks.size >= 20 && note.peaks.toSet().size > 1)
        bobOpens()
        bobSees("0:02")
    }

    @Test
    fun bobRecordsAVoiceNoteOnHisRunningClockAndItPlaysHere() {
        val repo = register()
        repo.sendText(bob.id, "Hallo")
        openBob()
        bobOpens()
        // Bob grants the microphone and waits 4 s on his real clock, so the note is expected to
        // last 4 to 6 s.
        listOf("tap Sprachnachricht", "grant", "wait 4", "tap Aufnahme beenden", "tap Senden").forEach { bob.peer.run(it) }
        phone.waitUntil { repo.messages(bob.id).any { it.attachment != null } }
        phone.waitUntil { repo.messages(bob.id).last().attachment?.localPath != null }
        val note = repo.messages(bob.id).last().attachment!!
        assertTrue(note.durationMs.toString(), note.kind == "voice" && note.durationMs in 4000..6000)
        phone.tap("Abspielen")
        phone.waitFor("Pause")
        // The speaker plays it for as long as it was recorded: the middle of its bubble is some seconds in.
        phone.tapAt("0:00", 0.5f)
        assertTrue(phone.texts().toString(), phone.texts().any { it in listOf("0:01", "0:02", "0:03") })
    }

    @Test
    fun ownVoiceNotePlaysSeeksAndChangesSpeed() {
        val repo = register()
        // The 10_000 passed after the bytes shows as 0:10 in the bubble, with 30 rising peaks and
        // no recording needed.
        repo.sendAttachment(bob.id, "voice", "audio/mp4", "Sprachnachricht.m4a", ByteArray(10_000), 10_000, peaks = List(30) { it * 3 })
        openBob()
        phone.waitFor("0:10")
        phone.tap("Abspielen")
        assertTrue(phone.has("Pause"))
        // The speed label steps from 1× to 1.5× to 2×, and Speaker.speed follows each step.
        phone.tap("1×")
        assertTrue(phone.has("1.5×"))
        assertEquals(1.5f, Speaker.speed)
        phone.tap("1.5×")
        assertEquals(2f, Speaker.speed)
        phone.tapAt("0:00", 0.5f)
        assertTrue(phone.texts().toString(), "0:04" in phone.texts())
        phone.tap("Pause")
        assertTrue(phone.has("Abspielen"))
    }

    @Test
    fun viewerPagesZoomsSavesPlaysAndForwards() {
        val repo = register()
        // A 20 px red square inside a 100 px picture, then a 5000-byte video, gives the viewer two
        // pages.
        repo.sendAttachment(bob.id, "image", "image/png", "punkt.png", png("punkt.png", Color.RED, side = 20).readBytes(), caption = "Roter Punkt")
        repo.sendAttachment(bob.id, "video", "video/mp4", "clip.mp4", ByteArray(5000) { 1 })
        openBob()
        phone.waitFor("punkt.png")
        phone.tap("punkt.png")
        phone.waitFor("1 von 2")
        assertTrue(phone.has("Roter Punkt"))
        // The red square covers the middle fifth; zooming in brings it out to a point left of it.
        fun redLeftOfMiddle(): Boolean {
            val shot = root.captureToImage().asAndroidBitmap()
            val p = shot.getPixel((shot.width * 0.35f).toInt(), shot.height / 2)
            return Color.red(p) > 200 && Color.green(p) < 80
        }
        // The viewer is taken as ready once punkt.png shows twice on screen.
        phone.waitUntil { phone.texts().count { it == "punkt.png" } == 2 }
        assertFalse(redLeftOfMiddle())
        phone.pinch(out = true)
        assertTrue(redLeftOfMiddle())
        val gallery = java.io.ByteArrayOutputStream()
        // Bytes written to row 1 of the external images URI go into gallery, so the saved file can
        // be compared with the attachment below.
        shadowOf(phone.app.contentResolver).registerOutputStream(android.net.Uri.parse("${MediaStore.Images.Media.getContentUri("external_primary")}/1"), gallery)
        phone.tap("In Galerie speichern")
        phone.waitFor("In Galerie gespeichert")
        val saved = shadowOf(phone.app.contentResolver).insertStatements.single().contentValues
        assertEquals(listOf("punkt.png", "Pictures/Wspr"), listOf(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)))
        assertTrue(File(repo.messages(bob.id)[0].attachment!!.localPath!!).readBytes().contentEquals(gallery.toByteArray()))
        phone.pinch(out = false)
        phone.swipe("left")
        phone.waitFor("2 von 2")
        // The second page must hold a VideoView pointed at the video's local path and still in its
        // start state.
        val video = Shadow.extract<ShadowVideoView>(findVideo(phone.main.window.decorView)!!)
        assertEquals(repo.messages(bob.id).last().attachment!!.localPath, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        phone.tap("Weiterleiten")
        phone.waitFor("Weiterleiten an")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.tap("Senden (1)")
        phone.waitUntil { repo.messages(bob.id).size == 3 }
        assertEquals("clip.mp4", repo.messages(bob.id).last().attachment!!.name)
    }

    /**
     * Depth-first search of the view tree for the first VideoView, or null if there is none.
     */
    private fun findVideo(v: View): VideoView? =
        v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findVideo(g.getChildAt(it)) } }

    @Test
    fun groupAttachmentBlobServesOneDownloadPerMember() {
        // Carol: a second member who never fetches her copy.
        val carol = RegistrationManager.register(phone.app, server.newInviteToken()).userId
        // Emptying kv drops Carol's registration from this phone, so register() below signs it up
        // anew while Carol stays an account on the server.
        ZenronexDb.get(phone.app).writableDatabase.execSQL("DELETE FROM kv")
        val repo = register()
        val gid = repo.createGroup("Budget $me", listOf(bob.id, carol))
        repo.sendAttachment("g:$gid", "file", "text/plain", "plan.txt", "Plan".toByteArray(), caption = "Plan $me")
        // Reads the JSON of the last stored attachment to get its blobId.
        val att = ZenronexDb.get(phone.app).readableDatabase.rawQuery("SELECT attachment FROM chat_messages WHERE attachment IS NOT NULL", null)
            .use { it.moveToLast(); org.json.JSONObject(it.getString(0)) }
        bobOpens("Budget $me")
        bobSees("4 B")
        val token = RegistrationStore.authToken(phone.app)
        assertTrue(ZenronexApi.downloadBlob(token, att.getString("blobId")).isNotEmpty())
        // This phone's first download succeeds and a second one with the same token fails.
        assertTrue(runCatching { ZenronexApi.downloadBlob(token, att.getString("blobId")) }.isFailure)
    }

    @Test
    fun voiceRecorderDropsNotesOf400msOrLessAndEmptyOnes() {
        val recorder = VoiceRecorder(phone.app)
        // Each take starts, samples one peak, lets the main looper run for ms, then stops. A
        // dropped take returns null.
        fun take(ms: Long): VoiceRecorder.Recording? {
            Thread.sleep(2) // each take gets its own file: names carry the wall clock's millisecond
            assertTrue(recorder.start())
            recorder.samplePeak()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            return recorder.stop()
        }
        assertNull(take(400))
        val kept = take(401)!!
        // Both the duration and the file length of the kept take must equal the 401 ms waited.
        assertEquals(401L, kept.durationMs)
        assertEquals(401L, kept.file.length())
        // With a silent microphone even a 2 s take counts as empty and is dropped.
        Microphone.silent = true
        assertNull(take(2000))
        Microphone.silent = false
        // Only the kept file may remain among the rec_ files in the cache, so dropped takes leave
        // nothing behind.
        assertEquals(listOf(kept.file.name), phone.app.cacheDir.list()!!.filter { it.startsWith("rec_") })
    }

    @Test
    fun sharedFilesGoOutByTheirKindFileVideoOrImage() {
        val repo = register()
        // A text file, an MP4 and a PNG shared together must go to Bob as three media, each sent
        // as its own kind.
        phone.share(listOf(file("notiz.txt", "Notiz".toByteArray()), file("film.mp4", ByteArray(100)), png("bild.png", Color.GREEN)).map { it.path })
        phone.waitFor("Teilen mit")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("3 Medien")
        phone.tap("Senden")
        phone.waitUntil { repo.messages(bob.id).size == 3 }
        assertEquals(listOf("file" to "text/plain", "video" to "video/mp4", "image" to "image/png"),
            repo.messages(bob.id).map { it.attachment!!.kind to it.attachment!!.mime })
    }
}
