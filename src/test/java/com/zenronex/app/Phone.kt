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
import android.graphics.Bitmap
import android.os.Bundle
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * The phone around the app under Robolectric, for the tests and the host program: it launches MainActivity,
 * taps and types into the Compose UI, reads its texts, and does what Android would do with what the app
 * starts (services, its own activities), with permission prompts, pickers and notifications.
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

    fun start(intent: Intent = Intent(app, MainActivity::class.java)): Phone {
        activities += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    /** Ends the activities and services, as a phone does when the app is swiped away. */
    fun stop() {
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        compose.waitForIdle()
    }

    /** Runs the main looper and hands on what the app started. */
    fun settle() {
        compose.waitForIdle()
        while (pump()) compose.waitForIdle()
    }

    private fun pump(): Boolean {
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

    /** Every text and content description on screen, top to bottom, dialogs last. */
    fun texts(): List<String> {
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

    private fun node(text: String) = reveal(text).let { compose.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString(text)))
            .let { exact -> if (compose.onAllNodes(exact).fetchSemanticsNodes().isNotEmpty()) exact else matcher(text) },
    ).onLast() }

    fun tap(text: String) { node(text).apply { runCatching { performScrollTo() } }.performClick(); settle() }

    fun longPress(text: String) { node(text).apply { runCatching { performScrollTo() } }.performTouchInput { longClick() }; settle() }

    /** Types into the text field whose label, placeholder or content holds [field]. */
    fun type(field: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and matcher(field)).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(value)
        settle()
    }

    fun back() { activities.last().get().onBackPressedDispatcherCompat(); settle() }

    private fun Activity.onBackPressedDispatcherCompat() =
        (this as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()

    /** Answers the open picker with these files (copied where the app's FileProvider serves them). */
    fun pick(vararg paths: String) {
        val (act, request) = picker ?: error("no picker open")
        picker = null
        val uris = paths.map { p ->
            val dest = File(app.cacheDir, "picked/" + File(p).name).apply { parentFile!!.mkdirs() }
            File(p).copyTo(dest, overwrite = true)
            FileProvider.getUriForFile(app, "com.zenronex.app.fileprovider", dest)
        }
        val data = Intent().apply {
            if (uris.isNotEmpty()) data = uris[0]
            if (uris.size > 1) clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        shadowOf(act).receiveResult(request, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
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

    /** The screens as PNG files: the activity, then each dialog window. */
    fun png(file: File): List<File> =
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.map { i ->
            val out = if (i == 0) file else File(file.parentFile, file.nameWithoutExtension + "-$i.png")
            out.absoluteFile.parentFile.mkdirs()
            val bitmap = compose.onAllNodes(isRoot())[i].captureToImage().asAndroidBitmap()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out
        }
}
