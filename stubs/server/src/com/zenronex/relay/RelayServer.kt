package com.zenronex.relay

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Replacement for the relay server, which cannot be had here: a small working server for the app's
 * REST calls (ZenronexApi), its delivery WebSocket (DeliveryClient) and its update files
 * (UpdateChecker), on okhttp's MockWebServer. It listens on 127.0.0.1 only; the state lives in
 * [RelayState] while it runs.
 *
 * [port] 0 takes any free port. [updatesDir] holds the manifests (version.json, version-alpha.json:
 * versionCode, versionName, notes, apk) and the APKs they name. [iceServers] lists the ICE servers
 * for GET /v1/turn, separated by whitespace, each "url[,url...][|username|credential]".
 */
class RelayServer(
    private val port: Int = 0,
    private val updatesDir: File? = System.getProperty("relay.updates")?.let(::File),
    iceServers: String? = System.getProperty("relay.iceServers"),
) {
    internal val state = RelayState()
    private val server = MockWebServer()
    private val ice = parseIceServers(iceServers)

    /** Seeded so that a first user can register and then become owner. */
    val inviteToken: String = state.newInvite()
    val ownerKey: String = state.mintOwnerKey("Start", "server")

    /** Valid after [start]. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/v1/ws"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them, they would hold every blob.
                while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
                return try {
                    route(request)
                } catch (e: JSONException) {
                    error(400, "Ungültige Anfrage: ${e.message}")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun newInviteToken(): String = state.newInvite()

    fun shutdown() = server.shutdown()

    private fun route(r: RecordedRequest): MockResponse {
        val seg = r.requestUrl?.pathSegments.orEmpty()
        // A pattern is a method and a path; a path segment "*" matches any one segment.
        fun on(pattern: String): Boolean {
            val (method, path) = pattern.split(" ")
            val want = path.trim('/').split('/')
            return r.method == method && want.size == seg.size && want.indices.all { want[it] == "*" || want[it] == seg[it] }
        }
        if (on("GET /updates/*")) return update(seg[1])
        if (on("POST /v1/register")) {
            val b = r.json()
            val account = state.register(b.getString("inviteToken"), b.getInt("registrationId"), b.getString("identityKey"))
                ?: return error(403, "Invite-Token ungültig oder schon benutzt")
            return ok(JSONObject().put("userId", account.userId).put("authToken", account.token))
        }
        val me = state.byToken(r.getHeader("Authorization").orEmpty().substringAfter("Bearer ", ""))
            ?: return error(401, "Nicht angemeldet")
        return when {
            on("GET /v1/ws") -> MockResponse().withWebSocketUpgrade(Delivery(me))
            on("POST /v1/keys") -> remaining(state.storeKeys(me, r.json()))
            on("GET /v1/keycount") -> remaining(state.keyCount(me))
            on("GET /v1/keys/*") -> state.bundle(seg[2])?.let(::ok) ?: error(404, "Unbekannte ID")
            on("POST /v1/messages/*") -> {
                val b = r.json()
                if (state.enqueue(me.userId, seg[2], b.getInt("type"), b.getString("body"))) ok(JSONObject())
                else error(404, "Unbekannte ID")
            }
            on("POST /v1/blobs") -> {
                val downloads = r.requestUrl?.queryParameter("downloads")?.toIntOrNull() ?: 1
                ok(JSONObject().put("blobId", state.putBlob(r.body.readByteArray(), downloads.coerceAtLeast(1))))
            }
            on("GET /v1/blobs/*") ->
                state.takeBlob(seg[2])?.let { bytes(it, "application/octet-stream") } ?: error(404, "Anhang nicht gefunden")
            on("GET /v1/turn") -> ok(JSONObject().put("iceServers", ice))
            on("GET /v1/admin/me") -> ok(JSONObject().put("role", me.role))
            on("POST /v1/admin/claim") ->
                if (state.claimOwner(me, r.json().getString("key"))) ok(JSONObject())
                else error(403, "Schlüssel ungültig oder schon eingelöst")
            on("POST /v1/admin/invites") ->
                if (me.role == "member") error(403, "Nur für Admins") else ok(JSONObject().put("inviteToken", state.newInvite()))
            on("POST /v1/admin/keys") -> ownerOnly(me) {
                ok(JSONObject().put("key", state.mintOwnerKey(r.json().optString("label"), me.userId)))
            }
            on("GET /v1/admin/keys") -> ownerOnly(me) { ok(state.ownerKeys()) }
            on("GET /v1/admin/accounts") -> ownerOnly(me) { ok(state.accounts()) }
            on("POST /v1/admin/roles/*") -> ownerOnly(me) {
                val role = r.json().getString("role")
                when {
                    role != "admin" && role != "member" -> error(400, "Unbekannte Rolle: $role")
                    state.setRole(seg[3], role) -> ok(JSONObject())
                    else -> error(404, "Unbekannte ID")
                }
            }
            on("DELETE /v1/admin/roles/*") -> ownerOnly(me) {
                if (state.setRole(seg[3], "member")) ok(JSONObject()) else error(404, "Unbekannte ID")
            }
            else -> error(404, "Nicht gefunden")
        }
    }

    /** GET /updates/<name>: a manifest with the sha256 and size of its APK, or an APK's bytes. */
    private fun update(name: String): MockResponse {
        val dir = updatesDir
        val file = File(dir, name)
        if (dir == null || name.startsWith(".") || '/' in name || '\\' in name || !file.isFile) {
            return error(404, "Nicht gefunden")
        }
        return when {
            name.endsWith(".json") -> {
                val manifest = JSONObject(file.readText())
                val apk = File(dir, File(manifest.getString("apk")).name)
                if (!apk.isFile) return error(404, "APK fehlt: ${apk.name}")
                val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
                ok(manifest.put("sha256", sha.joinToString("") { "%02x".format(it) }).put("size", apk.length()))
            }
            name.endsWith(".apk") -> bytes(file.readBytes(), "application/vnd.android.package-archive")
            else -> error(404, "Nicht gefunden")
        }
    }

    /**
     * The delivery socket of one account: on open it takes the place of any earlier one and gets
     * every unacked envelope; {"ack": id} removes that envelope from the queue. The earlier socket
     * gets no more envelopes and is left to its client (MockWebServer cannot drop it from here).
     */
    private inner class Delivery(private val account: RelayState.Account) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = state.attach(account, webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching { JSONObject(text).getLong("ack") }.onSuccess { state.ack(account, it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            state.detach(account, webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = state.detach(account, webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = state.detach(account, webSocket)
    }

    private inline fun ownerOnly(me: RelayState.Account, answer: () -> MockResponse): MockResponse =
        if (me.role == "owner") answer() else error(403, "Nur für Hauptadmins")

    private fun remaining(n: Int) = ok(JSONObject().put("oneTimePreKeysRemaining", n))

    private fun ok(json: Any) = json(200, json)

    private fun error(code: Int, message: String) = json(code, JSONObject().put("error", message))

    private fun json(code: Int, json: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun bytes(data: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))

    private fun RecordedRequest.json(): JSONObject = body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    companion object {
        /** MockWebServer logs every request; kept here so the quieter level is not lost with the logger. */
        private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        private fun parseIceServers(spec: String?): JSONArray = JSONArray().apply {
            for (entry in spec.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                val parts = entry.split("|")
                val server = JSONObject().put("urls", JSONArray(parts[0].split(",")))
                parts.getOrNull(1)?.let { server.put("username", it) }
                parts.getOrNull(2)?.let { server.put("credential", it) }
                put(server)
            }
        }

        /** Start: --port N (default 8080, 0 = any free), --updates DIR, --ice SPEC; or the system properties relay.*. */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
            require(opts.keys.all { it in setOf("--port", "--updates", "--ice") }) {
                "usage: RelayServer [--port N] [--updates DIR] [--ice \"url[,url][|username|credential] ...\"]"
            }
            val relay = RelayServer(
                port = (opts["--port"] ?: System.getProperty("relay.port"))?.toInt() ?: 8080,
                updatesDir = (opts["--updates"] ?: System.getProperty("relay.updates"))?.let(::File),
                iceServers = opts["--ice"] ?: System.getProperty("relay.iceServers"),
            )
            relay.start()
            println("relay: ${relay.baseUrl}  (WebSocket ${relay.wsUrl})")
            println("invite token: ${relay.inviteToken}")
            println("owner key: ${relay.ownerKey}")
            Thread.currentThread().join()
        }
    }
}
