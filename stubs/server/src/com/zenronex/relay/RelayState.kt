package com.zenronex.relay

import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64

/**
 * Replacement for the relay server, which cannot be had here: its state, held in memory while it
 * runs. Accounts with roles, invite tokens, owner keys, prekeys, one message queue per recipient and
 * the blobs. Every public member locks on this object, so the server's threads may call them at once.
 */
class RelayState {

    class Account(
        val userId: String,
        val token: String,
        val registrationId: Int,
        val identityKey: String,
        val createdAt: String,
    ) {
        var role = "member"
        var signedPreKey: JSONObject? = null
        var kyberPreKey: JSONObject? = null
        val oneTimePreKeys = ArrayDeque<JSONObject>()
        /** Envelopes not yet acked, oldest first: envelope id to its frame text. */
        val queue = LinkedHashMap<Long, String>()
        /** The one open delivery socket, if any. */
        var socket: WebSocket? = null
    }

    private class OwnerKey(val label: String, val createdBy: String, val createdAt: String) {
        var usedBy: String? = null
        var usedAt: String? = null
    }

    private class Blob(val bytes: ByteArray, var downloadsLeft: Int)

    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>()
    private val byToken = HashMap<String, Account>()
    private val invites = HashSet<String>()
    private val ownerKeys = LinkedHashMap<String, OwnerKey>()
    private val blobs = HashMap<String, Blob>()
    private var nextEnvelopeId = 1L

    /** A url-safe random text of [bytes] random bytes. */
    private fun secret(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** A user id in the form the app checks: WSPR-XXXX-XXXX with X from A-Z and 2-9. */
    private fun newUserId(): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"
        fun part() = (1..4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        while (true) {
            val id = "WSPR-${part()}-${part()}"
            if (id !in accounts) return id
        }
    }

    @Synchronized fun newInvite(): String = secret(16).also { invites.add(it) }

    /** Uses up [inviteToken] and creates the account; null when the token is unknown or used. */
    @Synchronized fun register(inviteToken: String, registrationId: Int, identityKey: String): Account? {
        if (!invites.remove(inviteToken)) return null
        val account = Account(newUserId(), secret(32), registrationId, identityKey, now())
        accounts[account.userId] = account
        byToken[account.token] = account
        return account
    }

    @Synchronized fun byToken(token: String): Account? = byToken[token]

    @Synchronized fun mintOwnerKey(label: String, createdBy: String): String =
        secret(24).also { ownerKeys[it] = OwnerKey(label, createdBy, now()) }

    /** Makes [account] owner with an unused owner key; false when the key is unknown or used. */
    @Synchronized fun claimOwner(account: Account, key: String): Boolean {
        val ownerKey = ownerKeys[key]?.takeIf { it.usedBy == null } ?: return false
        ownerKey.usedBy = account.userId
        ownerKey.usedAt = now()
        account.role = "owner"
        return true
    }

    @Synchronized fun ownerKeys(): JSONArray = JSONArray().apply {
        for (k in ownerKeys.values) put(JSONObject().put("label", k.label).put("createdBy", k.createdBy)
            .put("createdAt", k.createdAt).put("usedBy", k.usedBy ?: JSONObject.NULL)
            .put("usedAt", k.usedAt ?: JSONObject.NULL))
    }

    @Synchronized fun accounts(): JSONArray = JSONArray().apply {
        for (a in accounts.values) put(JSONObject().put("userId", a.userId).put("createdAt", a.createdAt).put("role", a.role))
    }

    /** Sets the role of [userId]; false when there is no such account. */
    @Synchronized fun setRole(userId: String, role: String): Boolean {
        val account = accounts[userId] ?: return false
        account.role = role
        return true
    }

    /**
     * A body with a signedPreKey is a full set and replaces all prekeys; one with only
     * oneTimePreKeys appends them. Returns the number of one-time prekeys now held.
     */
    @Synchronized fun storeKeys(account: Account, body: JSONObject): Int {
        val list = body.optJSONArray("oneTimePreKeys") ?: JSONArray()
        if (body.has("signedPreKey")) {
            account.signedPreKey = body.getJSONObject("signedPreKey")
            account.kyberPreKey = body.optJSONObject("kyberPreKey")
            account.oneTimePreKeys.clear()
        }
        for (i in 0 until list.length()) account.oneTimePreKeys.addLast(list.getJSONObject(i))
        return account.oneTimePreKeys.size
    }

    @Synchronized fun keyCount(account: Account): Int = account.oneTimePreKeys.size

    /** The prekey bundle of [userId]; hands out and removes one one-time prekey, keeps the rest. */
    @Synchronized fun bundle(userId: String): JSONObject? {
        val a = accounts[userId] ?: return null
        return JSONObject().put("userId", a.userId).put("registrationId", a.registrationId)
            .put("identityKey", a.identityKey).put("signedPreKey", a.signedPreKey)
            .put("oneTimePreKey", a.oneTimePreKeys.removeFirstOrNull()).put("kyberPreKey", a.kyberPreKey)
    }

    /** Queues an envelope for [recipientId] and pushes it to its open socket; false when unknown. */
    @Synchronized fun enqueue(senderId: String, recipientId: String, type: Int, body: String): Boolean {
        val recipient = accounts[recipientId] ?: return false
        val id = nextEnvelopeId++
        val frame = JSONObject().put("id", id)
            .put("payload", JSONObject().put("senderId", senderId).put("type", type).put("body", body)).toString()
        recipient.queue[id] = frame
        recipient.socket?.send(frame)
        return true
    }

    /** Makes [socket] the account's only delivery socket and sends it every unacked envelope in order. */
    @Synchronized fun attach(account: Account, socket: WebSocket) {
        account.socket = socket
        for (frame in account.queue.values) socket.send(frame)
    }

    @Synchronized fun detach(account: Account, socket: WebSocket) {
        if (account.socket === socket) account.socket = null
    }

    @Synchronized fun ack(account: Account, envelopeId: Long) {
        account.queue.remove(envelopeId)
    }

    @Synchronized fun putBlob(bytes: ByteArray, downloads: Int): String =
        secret(18).also { blobs[it] = Blob(bytes, downloads) }

    /** The blob's bytes, counting one download; it is removed after its last allowed one. */
    @Synchronized fun takeBlob(blobId: String): ByteArray? {
        val blob = blobs[blobId] ?: return null
        if (--blob.downloadsLeft <= 0) blobs.remove(blobId)
        return blob.bytes
    }
}
