package com.zenronex.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.KeyguardManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.VideoView
import androidx.camera.core.ImageCapture
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.video.AudioConfig
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.core.content.FileProvider
import androidx.core.graphics.applyCanvas
import androidx.core.util.Consumer
import com.zenronex.app.data.DeliveryClient
import com.zenronex.app.data.ZenronexDb
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

/**
 * The phone around the app under Robolectric, for the tests and the host program: it launches MainActivity,
 * taps and types into the Compose UI, reads its texts, and does what Android would do with what the app
 * starts (services, its own activities), with permission prompts, pickers and notifications. Its device parts:
 * a clock, a microphone, a speaker, a video screen, a front and a back camera, touch gestures, the launcher,
 * other apps' share sheet, a screen lock, the install-unknown-apps setting and the end of the app's process.
 */
class Phone(val compose: ComposeTestRule) {
    val app: Context get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Intents the app started that the phone leaves to other apps (settings, installer, viewer, ...). */
    val launched = mutableListOf<Intent>()

    /** The picker waiting for an answer: the activity that asked and its intent. */
    private var picker: Pair<Activity, Intent>? = null

    val main: MainActivity get() = activities.first { it.get() is MainActivity }.get() as MainActivity

    /** On, the phone's clock keeps up with real time (the host program); the tests move it themselves. */
    var clockRuns = false
    private var clockAt = System.currentTimeMillis()

    /** What the app started just before its process ended (Runtime.exit), for the new process to start. */
    private var restart: Intent? = null

    /** The end of the app's process: the phone keeps the data folder and starts the app's last intent anew. */
    private val processEnd = object : SecurityManager() {
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(status: Int) {
            restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
            throw kotlinx.coroutines.CancellationException("exit($status)")
        }
    }

    init {
        ShadowMediaPlayer.setMediaInfoProvider(Speaker::sound)
        // the ringer's volume up, as a phone comes (Robolectric's is at 0, and a ringtone plays only above it)
        app.getSystemService(AudioManager::class.java).run { setStreamVolume(AudioManager.STREAM_RING, getStreamMaxVolume(AudioManager.STREAM_RING), 0) }
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) }
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
        }
    }

    fun start(intent: Intent = Intent(app, MainActivity::class.java)): Phone {
        System.setSecurityManager(processEnd)
        activities += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    /** The launcher's icon: brings the running app to the front, or starts it. */
    fun open() {
        if (activities.none { it.get() is MainActivity }) start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Ends the activities and services, as a phone does when the app is swiped away. */
    fun stop() {
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        compose.waitForIdle()
        System.setSecurityManager(null)
    }

    /** Moves the phone's clock (the looper's and Compose's) on by the real time since the last tick. */
    private fun tick() {
        val now = System.currentTimeMillis()
        val ms = now - clockAt
        clockAt = now
        if (!clockRuns || ms <= 0) return
        compose.mainClock.advanceTimeBy(ms, ignoreFrameDuration = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the main looper and hands on what the app started. */
    fun settle() {
        compose.waitForIdle()
        while (pump()) compose.waitForIdle()
    }

    private fun pump(): Boolean {
        tick()
        restart?.let {
            restart = null
            stop()
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            resetProcess()
            start(it)
            return true
        }
        var more = false
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        for (controller in activities.toList()) {
            val act = controller.get()
            shadowOf(act).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.let { picker = act to it.intent }
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Service>
            val controller = services.getOrPut(name) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
            more = true
        }
        services.entries.removeAll { (_, c) ->
            val stopped = shadowOf(c.get()).isStoppedBySelf
            if (stopped) c.destroy()
            stopped
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val name = intent.component?.className
            val open = activities.firstOrNull { it.get().javaClass.name == name && !it.get().isFinishing }
            when {
                name == null || !name.startsWith("com.zenronex.app") -> if (picker?.second !== intent) launched += intent
                open != null -> open.newIntent(intent)
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                }
            }
            more = true
        }
        activities.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }
        return more
    }

    /** Waits (in real time, running the looper) until [condition] holds. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        compose.waitUntil(seconds * 1000L) { pump(); condition() }
        settle()
    }

    fun waitFor(text: String, seconds: Int = 20) = waitUntil(seconds) { has(text) }

    private fun matcher(text: String) = hasText(text, substring = true) or hasContentDescription(text, substring = true)

    fun has(text: String): Boolean = reveal(text)

    /** Scrolls a list to an element with [text] when none shows (lists compose only what is on screen). */
    private fun reveal(text: String): Boolean {
        if (compose.onAllNodes(matcher(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) return true
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        return lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher(text)) }.isSuccess }
    }

    /** Every text and content description on screen, top to bottom, dialogs last; none without a screen. */
    fun texts(): List<String> {
        if (activities.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            n.config.getOrNull(SemanticsProperties.Text)?.let { t -> out += t.map { it.text } }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    /** The element showing [text]: one whose text or description is [text] before one that holds it, each in the topmost window first. */
    private fun node(text: String): SemanticsNodeInteraction {
        reveal(text)
        val exact = SemanticsMatcher("is $text") { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).contains(text)
        }
        val windows = compose.onAllNodes(isRoot()).fetchSemanticsNodes().reversed().map { w ->
            mutableSetOf<Int>().apply { fun walk(n: SemanticsNode) { add(n.id); n.children.forEach(::walk) }; walk(w) }
        }
        for (m in listOf(exact, matcher(text))) for (ids in windows) {
            val hit = compose.onAllNodes(m).fetchSemanticsNodes().lastOrNull { it.id in ids } ?: continue
            return compose.onNode(SemanticsMatcher("node ${hit.id}") { it.id == hit.id }).apply { runCatching { performScrollTo() } }
        }
        error("nothing shows $text")
    }

    fun tap(text: String) { node(text).performClick(); settle() }

    fun longPress(text: String) { node(text).performTouchInput { longClick() }; settle() }

    /** Taps [text]'s element at [fraction] of its width, as on a seek bar or a waveform. */
    fun tapAt(text: String, fraction: Float) { node(text).performTouchInput { click(Offset(width * fraction, height / 2f)) }; settle() }

    /** Flips the switch in [label]'s row (a switch carries no text of its own). */
    fun toggle(label: String) {
        val row = node(label).fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().withIndex().minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - row) }.index].performClick()
        settle()
    }

    private val window get() = compose.onAllNodes(isRoot()).onLast()

    /** A swipe over the topmost window: "left", "right", "up" or "down". */
    fun swipe(direction: String) {
        window.performTouchInput {
            when (direction) { "left" -> swipeLeft(); "right" -> swipeRight(); "up" -> swipeUp(); "down" -> swipeDown(); else -> error("left, right, up or down") }
        }
        settle()
    }

    /** Two fingers on the topmost window spread apart ([out]) or close in. */
    fun pinch(out: Boolean) {
        window.performTouchInput {
            val near = Offset(0f, 20f)
            val far = Offset(0f, 300f)
            if (out) pinch(center - near, center - far, center + near, center + far) else pinch(center - far, center - near, center + far, center + near)
        }
        settle()
    }

    /** The phone's screen lock (a PIN) set up or removed. */
    fun screenLock(on: Boolean) = shadowOf(app.getSystemService(KeyguardManager::class.java)).run { setIsDeviceSecure(on); setIsKeyguardSecure(on) }

    /** The phone's network: off, no new connection reaches the server (an open socket stays until it closes). */
    fun network(on: Boolean) {
        // Off: every connection goes through a proxy that nobody answers.
        val proxy = mapOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to java.net.ServerSocket(0).use { it.localPort }.toString(), "http.nonProxyHosts" to "")
        proxy.forEach { (key, value) -> if (on) System.clearProperty(key) else System.setProperty(key, value) }
        com.zenronex.app.data.ZenronexApi.client.connectionPool.evictAll()
    }

    /** The system setting that lets this app install packages (unknown apps). */
    fun allowInstalls(on: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(on)

    /** Another app's share sheet: hands these files (as content URIs), or [text] alone, to MainActivity. */
    fun share(paths: List<String>, text: String? = null) {
        val uris = paths.map(::provide)
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .setType(if (uris.size == 1) app.contentResolver.getType(uris[0]) else if (uris.isEmpty()) "text/plain" else "*/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        if (uris.size == 1) intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        if (uris.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        app.startActivity(intent)
        settle()
    }

    /** A file of this machine as a content URI, copied where the app's FileProvider serves it. */
    private fun provide(path: String): android.net.Uri {
        val dest = File(app.cacheDir, "picked/" + File(path).name).apply { parentFile!!.mkdirs() }
        File(path).copyTo(dest, overwrite = true)
        return FileProvider.getUriForFile(app, "com.zenronex.app.fileprovider", dest)
    }

    /** Types into the text field whose label, placeholder or content holds [field]. */
    fun type(field: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and matcher(field)).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(value)
        settle()
    }

    fun back() { activities.last().get().onBackPressedDispatcherCompat(); settle() }

    private fun Activity.onBackPressedDispatcherCompat() =
        (this as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()

    /** Answers the open picker with these files (copied where the app's FileProvider serves them); a save dialog names the file itself, which the app then writes. */
    fun pick(vararg paths: String) {
        val save = picker?.second?.action == Intent.ACTION_CREATE_DOCUMENT
        val uris = paths.map { if (save) android.net.Uri.fromFile(File(it).absoluteFile) else provide(it) }
        val data = Intent().apply {
            if (uris.isNotEmpty()) data = uris[0]
            if (uris.size > 1) clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        answer(if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Answers the open prompt (the device credential's): confirmed, or cancelled. */
    fun confirm(ok: Boolean) = answer(if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)

    private fun answer(code: Int, data: Intent?) {
        val (act, request) = picker ?: error("no picker open")
        picker = null
        shadowOf(act).receiveResult(request, code, data)
        settle()
    }

    /** Answers the open permission prompts. */
    fun permissions(grant: Boolean) {
        for (c in activities.toList()) {
            val req = shadowOf(c.get()).lastRequestedPermission ?: continue
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*req.requestedPermissions)
            val results = IntArray(req.requestedPermissions.size) {
                if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results)
            // Android refuses a new request while it thinks one is open; the answer closes it
            Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(c.get(), false)
        }
        settle()
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun describe(n: Notification): String =
        "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            (n.actions?.joinToString(prefix = " [", postfix = "]") { it.title } ?: "")

    /** Fires a notification's action by its title (or "tap" for the notification itself), with a typed reply. */
    fun fire(n: Notification, action: String, reply: String? = null) {
        if (action == "tap") n.contentIntent.send() else {
            val a = n.actions.first { it.title.toString() == action }
            val fillIn = Intent()
            a.remoteInputs?.let { inputs ->
                RemoteInput.addResultsToIntent(inputs, fillIn, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, reply) } })
            }
            a.actionIntent.send(app, 0, fillIn)
        }
        settle()
    }

    /** The screens as PNG files: the activity, then each dialog window, each drawn from its views (Robolectric's screenshot, which Compose takes of a window with a video, needs Java 21). */
    fun png(file: File): List<File> =
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().mapIndexed { i, root ->
            val out = if (i == 0) file else File(file.parentFile, file.nameWithoutExtension + "-$i.png")
            out.absoluteFile.parentFile.mkdirs()
            val view = (root.root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).applyCanvas { view.draw(this) }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out
        }

    companion object {
        /** Process-wide caches of the app that a new process starts without. */
        private val RESETS = listOf(
            com.zenronex.app.data.ChatRepository::class.java to "instance",
            com.zenronex.app.data.ThemeSettings::class.java to "loaded",
            com.zenronex.app.data.UpdateSettings::class.java to "loaded",
        )

        /** Leaves the app as a new process finds it: no connection, no open database, no caches. */
        fun resetProcess() {
            DeliveryClient.stop()
            ZenronexDb.closeAndReset()
            for ((owner, field) in RESETS) {
                val f = owner.getDeclaredField(field).apply { isAccessible = true }
                f.set(if (java.lang.reflect.Modifier.isStatic(f.modifiers)) null else owner.getField("INSTANCE").get(null), f.type.kotlin.javaPrimitiveType?.let { false })
            }
            // FileProvider keeps the last process's paths
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }
}

/** The microphone: Robolectric's recorder writes nothing; this one records a byte a millisecond of the phone's clock (none while [silent]) and hears a varying level. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var level = 0
    private var since = 0L
    @Implementation override fun start() { super.start(); since = SystemClock.elapsedRealtime() }
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(if (silent) 0 else (SystemClock.elapsedRealtime() - since).toInt()) { it.toByte() }) }
    @Implementation protected fun getMaxAmplitude(): Int { level = (level + 7919) % 32768; return level }
    companion object { var silent = false }
}

/** The speaker: Robolectric's player has no playback speed; this one keeps it, and plays a looping sound again and again. */
@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    private var params = PlaybackParams()
    @Implementation protected fun getPlaybackParams() = params
    @Implementation protected fun setPlaybackParams(p: PlaybackParams) { params = p; speed = p.speed }

    /** A looping sound that ends starts over here, once: the event that ended it schedules the next end (Robolectric's schedules it here too, so the ends double without end). */
    override fun doStart() {
        if (!isReallyPlaying) return super.doStart()
        ShadowMediaPlayer::class.java.getDeclaredField("startTime").apply { isAccessible = true }.setLong(this, SystemClock.uptimeMillis())
    }
    companion object {
        var speed = 1f

        /** What a source sounds like: a recording lasts a millisecond a byte (as the microphone writes it), any other sound (the ringtone) 3 s. */
        fun sound(source: DataSource): MediaInfo {
            val file = File(DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String)
            return MediaInfo(if (file.isFile) file.length().toInt() else 3000, 0)
        }
    }
}

/** The screen under a VideoView: Robolectric's never prepares a video; this one has it ready once a listener waits for it. */
@Implements(VideoView::class)
class VideoScreen : ShadowVideoView() {
    @Implementation override fun setOnPreparedListener(l: MediaPlayer.OnPreparedListener?) {
        super.setOnPreparedListener(l)
        Handler(Looper.getMainLooper()).post { if (videoPath != null || videoURIString != null) l?.onPrepared(null) }
    }
}

/**
 * The camera: CameraX opens none under Robolectric (no camera device, no encoder), so the phone's camera answers its
 * controller. A photo is a picture of one colour; a video, a plain file of a byte a millisecond of the phone's clock,
 * ends with the Finalize event when it is stopped. Each is written where the app asked, followed by the app's callback.
 */
@Implements(CameraController::class)
class Camera {
    @Implementation fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.rgb(40, 120, 200)) }
        options.file!!.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(android.net.Uri.fromFile(options.file))) }
    }

    @Implementation fun startRecording(options: FileOutputOptions, audio: AudioConfig, executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val recording = Recording::class.java.declaredConstructors.single { it.parameterCount == 5 }.apply { isAccessible = true }.newInstance(null, 0L, options, false, false) as Recording
        val since = SystemClock.elapsedRealtime()
        Shadow.extract<Film>(recording).end = {
            val ms = SystemClock.elapsedRealtime() - since
            options.file.writeBytes(ByteArray(ms.toInt()) { it.toByte() })
            // the event and its parts are made by package-private factories of CameraX
            fun make(type: Class<*>, name: String, vararg args: Any?) =
                type.declaredMethods.single { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(null, *args)
            val sound = make(AudioStats::class.java, "of", AudioStats.AUDIO_STATE_DISABLED, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0L)
            val stats = make(RecordingStats::class.java, "of", ms * 1_000_000, ms, sound)
            val event = make(VideoRecordEvent::class.java, "finalize", options, stats, make(OutputResults::class.java, "of", android.net.Uri.fromFile(options.file)))
            executor.execute { listener.accept(event as VideoRecordEvent) }
        }
        return recording
    }
}

/** A recording of the phone's camera: stopping it ends the video. */
@Implements(Recording::class)
class Film {
    var end: (() -> Unit)? = null
    @Implementation fun stop() { end?.invoke(); end = null }
}
