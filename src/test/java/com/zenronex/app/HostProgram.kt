/*
 * Runs MainActivity under Robolectric as an interactive phone that reads typed commands from
 * standard input and prints the results. The companion's main either starts its own RelayServer or
 * joins another instance's address, and puts the resulting HTTP and WebSocket URLs into system
 * properties. It then sets zenronex.host and runs this class through JUnitCore, so that the
 * Robolectric runner, the shadows and the Compose rule apply. run() reads lines on a background
 * thread, parses each into a command word and an argument, and passes them to Phone. After each
 * command it settles the phone and prints "ok", or prints "failed: " with the first line of the
 * error, which is the protocol that Peer waits for.
 */
package com.zenronex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import com.zenronex.relay.RelayServer
import kotlin.system.exitProcess

/**
 * The start: a phone for MainActivity under Robolectric, driven by typed commands (see README).
 * Not a test: surefire does not pick it up; `main` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Microphone::class, Speaker::class, VideoScreen::class, Camera::class, Film::class])
class HostProgram {
    /**
     * The rule launches no activity itself; Phone.start builds MainActivity against it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // Without the property set by main, an ordinary test run returns here at once.
        if (System.getProperty("zenronex.host") == null) return
        // With clockRuns on, every settle moves the looper and the Compose clock forward by the
        // real time that has passed.
        val phone = Phone(compose).apply { clockRuns = true }.start()
        println("ready; type 'help' for the commands")
        // The phone goes on (its clock, what arrives) while the person reads the screen.
        val input = LinkedBlockingQueue<String>()
        // The thread is a daemon so that it cannot keep the JVM alive, and at end of input it
        // queues "quit" so that the loop ends and the phone stops.
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { input.put(it) }; input.put("quit") }
        while (true) {
            print("> ")
            System.out.flush()
            var next: String? = null
            // Polling in 100 ms steps lets the phone settle between keystrokes, so timers and
            // incoming data keep running while the loop waits for input.
            while (next == null) { next = input.poll(100, TimeUnit.MILLISECONDS); if (next == null) phone.settle() }
            val line = next.trim()
            // For "type Invite-Token = abc", cmd is "type" and arg is "Invite-Token = abc"; for
            // "back", the default "" leaves arg empty.
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "", "#" -> {}
                    "help" -> println(HELP)
                    "texts" -> phone.texts().forEach { println("  $it") }
                    "png" -> phone.png(File(arg.ifEmpty { "screen.png" })).forEach { println("saved ${it.absolutePath}") }
                    "tap" -> phone.tap(arg)
                    "tapat" -> phone.tapAt(arg.substringAfter(' '), arg.substringBefore(' ').toFloat())
                    "switch" -> phone.toggle(arg)
                    "swipe" -> phone.swipe(arg)
                    "pinch" -> phone.pinch(arg == "out")
                    "long" -> phone.longPress(arg)
                    "type" -> phone.type(arg.substringBefore('=').trim(), arg.substringAfter('=', "").trim())
                    "back" -> phone.back()
                    "wait" -> arg.toIntOrNull()?.let { s ->
                        val end = System.currentTimeMillis() + s * 1000L
                        // "wait 5" sleeps for five real seconds while settling; an argument that
                        // is not a number is taken as text and waited for, for at most 60 s.
                        while (System.currentTimeMillis() < end) { Thread.sleep(100); phone.settle() }
                    } ?: phone.waitFor(arg, 60)
                    "notes" -> phone.notifications().forEachIndexed { i, n -> println("  $i ${phone.describe(n)}") }
                    "fire" -> {
                        // The limit of 3 keeps spaces inside the reply: "fire 0 Reply see you"
                        // gives index 0, action "Reply" and reply "see you".
                        val parts = arg.split(' ', limit = 3)
                        phone.fire(phone.notifications()[parts[0].toInt()], parts[1], parts.getOrNull(2))
                    }
                    "pick" -> phone.pick(*arg.split(' ').filter { it.isNotBlank() }.toTypedArray())
                    "grant" -> phone.permissions(true)
                    "deny" -> phone.permissions(false)
                    "unlock" -> phone.confirm(true)
                    "cancel" -> phone.confirm(false)
                    "open" -> phone.open()
                    "share" -> phone.share(arg.split(' ').filter { it.isNotBlank() })
                    "sharetext" -> phone.share(emptyList(), arg)
                    "lock" -> phone.screenLock(arg == "on")
                    "installs" -> phone.allowInstalls(arg == "on")
                    "launched" -> phone.launched.forEach { println("  ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
                    "quit" -> break
                    else -> println("unknown command; type 'help'")
                }
                // This runs after every handled command, including "help" and unknown ones, and
                // the "ok" that follows ends Peer.run's read.
                phone.settle()
                println("ok")
            } catch (e: Throwable) {
                // Only the first line is printed because Peer reads line by line and fails on this
                // prefix; an error without a message prints "null".
                println("failed: ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
        phone.stop()
    }

    companion object {
        private val HELP = """
            texts                 the texts on screen (fields in [brackets])
            png FILE              save the screen (and each dialog) as PNG
            tap TEXT              tap the element with this text or description (exact first, topmost window first)
            tapat F TEXT          tap that element at F (0..1) of its width (a waveform, a seek bar)
            switch LABEL          flip the switch in the row of LABEL
            swipe DIR             swipe over the screen: left, right, up, down
            pinch out | in        two fingers spread (zoom in) or close (zoom out)
            long TEXT             long-press it
            type FIELD = VALUE    type into the field whose label or content holds FIELD
            back                  press back
            wait SECONDS | TEXT   wait, or wait until TEXT shows (60 s at most)
            notes                 list the notifications
            fire N ACTION [TEXT]  fire notification N's action by title ('tap' opens it), TEXT as the typed reply
            pick PATH...          answer the open picker with these files (none = cancel)
            grant | deny          answer the open permission prompt
            unlock | cancel       answer the device-credential prompt
            open                  the launcher's icon: bring the app to the front or start it
            share PATH...         another app shares these files with the app
            sharetext TEXT        another app shares this text
            lock on | off         set up or remove the phone's screen lock
            installs on | off     allow this app to install unknown apps (system setting)
            launched              intents handed to other apps (settings, installer, viewer)
            quit
        """.trimIndent()

        /** With -Dzenronex.server=<address of another instance's server> it joins that one; else it starts its own. */
        @JvmStatic
        fun main(args: Array<String>) {
            // Trimming the trailing slash keeps the "/v1/ws" appended below from producing a
            // double slash.
            val other = System.getProperty("zenronex.server").orEmpty().trimEnd('/')
            if (other.isEmpty()) {
                // An empty or missing property gives null, so the relay runs without an updates
                // folder.
                val updates = System.getProperty("zenronex.updates").orEmpty().ifEmpty { null }?.let(::File)
                // The port comes from zenronex.port when it parses as an integer, and otherwise is
                // 8080.
                val relay = RelayServer(System.getProperty("zenronex.port")?.toIntOrNull() ?: 8080, updates)
                relay.start()
                println("relay server: ${relay.baseUrl}\ninvite token: ${relay.inviteToken}\nowner key: ${relay.ownerKey}")
                System.setProperty("zenronex.baseUrl", relay.baseUrl)
                System.setProperty("zenronex.wsUrl", relay.wsUrl)
            } else {
                System.setProperty("zenronex.baseUrl", other)
                System.setProperty("zenronex.wsUrl", other.replaceFirst("http", "ws") + "/v1/ws")
            }
            System.setProperty("zenronex.host", "1")
            val result = JUnitCore.runClasses(HostProgram::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when run() finished without a JUnit failure, whose traces
            // are printed first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
