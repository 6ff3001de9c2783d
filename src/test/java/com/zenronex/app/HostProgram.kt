package com.zenronex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import com.zenronex.relay.RelayServer
import kotlin.system.exitProcess

/**
 * The start: a phone for MainActivity under Robolectric, driven by typed commands (see README).
 * Not a test: surefire does not pick it up; `main` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostProgram {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        if (System.getProperty("zenronex.host") == null) return
        val phone = Phone(compose).start()
        println("ready; type 'help' for the commands")
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "", "#" -> {}
                    "help" -> println(HELP)
                    "texts" -> phone.texts().forEach { println("  $it") }
                    "png" -> phone.png(File(arg.ifEmpty { "screen.png" })).forEach { println("saved ${it.absolutePath}") }
                    "tap" -> phone.tap(arg)
                    "long" -> phone.longPress(arg)
                    "type" -> phone.type(arg.substringBefore('=').trim(), arg.substringAfter('=', "").trim())
                    "back" -> phone.back()
                    "wait" -> arg.toIntOrNull()?.let { s ->
                        val end = System.currentTimeMillis() + s * 1000L
                        while (System.currentTimeMillis() < end) { Thread.sleep(100); phone.settle() }
                    } ?: phone.waitFor(arg, 60)
                    "notes" -> phone.notifications().forEachIndexed { i, n -> println("  $i ${phone.describe(n)}") }
                    "fire" -> {
                        val parts = arg.split(' ', limit = 3)
                        phone.fire(phone.notifications()[parts[0].toInt()], parts[1], parts.getOrNull(2))
                    }
                    "pick" -> phone.pick(*arg.split(' ').filter { it.isNotBlank() }.toTypedArray())
                    "grant" -> phone.permissions(true)
                    "deny" -> phone.permissions(false)
                    "launched" -> phone.launched.forEach { println("  ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
                    "quit" -> break
                    else -> println("unknown command; type 'help'")
                }
                phone.settle()
                println("ok")
            } catch (e: Throwable) {
                println("failed: ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
        phone.stop()
    }

    companion object {
        private val HELP = """
            texts                 the texts on screen (fields in [brackets])
            png FILE              save the screen (and each dialog) as PNG
            tap TEXT              tap the element with this text or description
            long TEXT             long-press it
            type FIELD = VALUE    type into the field whose label or content holds FIELD
            back                  press back
            wait SECONDS | TEXT   wait, or wait until TEXT shows (60 s at most)
            notes                 list the notifications
            fire N ACTION [TEXT]  fire notification N's action by title ('tap' opens it), TEXT as the typed reply
            pick PATH...          answer the open picker with these files (none = cancel)
            grant | deny          answer the open permission prompt
            launched              intents handed to other apps (settings, installer, viewer)
            quit
        """.trimIndent()

        /** With -Dzenronex.server=<address of another instance's server> it joins that one; else it starts its own. */
        @JvmStatic
        fun main(args: Array<String>) {
            val other = System.getProperty("zenronex.server").orEmpty().trimEnd('/')
            if (other.isEmpty()) {
                val updates = System.getProperty("zenronex.updates").orEmpty().ifEmpty { null }?.let(::File)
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
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
