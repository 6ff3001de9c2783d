package com.zenronex.app

import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * The other phone: a second instance of the host program, in its own process, against the same relay
 * server, driven by the host program's typed commands.
 */
class Peer(serverUrl: String) : Closeable {
    private val process = ProcessBuilder(
        "java", "-Xmx1g", "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.graphicsMode=NATIVE",
        "--add-opens", "java.base/java.io=ALL-UNNAMED",
        "-Dzenronex.server=$serverUrl", "-cp",
        System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        HostProgram::class.java.name,
    ).redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    private val input = process.outputStream.bufferedWriter()

    init {
        read { it.startsWith("ready") }
    }

    private fun read(done: (String) -> Boolean): List<String> {
        val lines = mutableListOf<String>()
        while (true) {
            val line = (output.readLine() ?: error("peer ended: ${lines.takeLast(20)}")).removePrefix("> ").removePrefix("> ")
            if (line.startsWith("failed:")) error("peer: $line")
            if (done(line)) return lines
            lines += line
        }
    }

    /** Runs one host command; returns what it printed. */
    fun run(command: String): List<String> {
        input.write(command + "\n")
        input.flush()
        return read { it == "ok" }.map { it.trim() }
    }

    fun texts(): List<String> = run("texts")

    /** Registers with [inviteToken] through its onboarding screen; returns its user id. */
    fun register(inviteToken: String): String {
        run("type Invite-Token = $inviteToken")
        run("tap Registrieren")
        run("wait Chats")
        run("grant")
        return Regex("WSPR(-[A-Z2-9]{4}){2}").find(texts().joinToString(" "))?.value ?: error("no user id: ${texts()}")
    }

    /** Back to its chat list, where the last test may have left it elsewhere. */
    fun home() {
        repeat(4) {
            val t = texts()
            if ("Chats" !in t || "Zurück" in t || "Abbrechen" in t) run("back")
            else if (t.any { it.startsWith("[") && it != "[]" }) run("type Search = ") else return
        }
    }

    override fun close() {
        runCatching { run("quit") }
        process.waitFor(20, TimeUnit.SECONDS)
        process.destroyForcibly()
    }
}
