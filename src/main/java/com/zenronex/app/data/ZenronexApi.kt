/*
 * Wraps the relay server's HTTP endpoints as blocking calls on one shared OkHttp client, each
 * building a JSON or binary request and mapping the reply into the app's data classes. Almost
 * every method goes through call or callArray, which run the request synchronously, turn a non-2xx
 * status into an IllegalStateException carrying the server's error text, and read a blank body as
 * an empty object or array. register is the only call without a bearer token, and the Account it
 * returns supplies the token that every other method sends. Since execute() blocks, these methods
 * must not be called from a thread that must stay responsive.
 */
package com.zenronex.app.data

import com.zenronex.app.crypto.GeneratedRegistration
import com.zenronex.app.crypto.OneTimePreKeyUpload
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Minimaler REST-Client gegen den Relay-Server, nur mit OkHttp und org.json.
 */
object ZenronexApi {

    /** The relay server; the JVM system properties zenronex.baseUrl / zenronex.wsUrl point it elsewhere. */
    val BASE_URL: String = System.getProperty("zenronex.baseUrl") ?: "https://api.messenger.example"
    /**
     * Both URLs are read once, when the object is first used, so setting the system properties
     * after that has no effect.
     */
    val WS_URL: String = System.getProperty("zenronex.wsUrl") ?: "wss://api.messenger.example/v1/ws"

    /**
     * One client is shared by every call here; the read timeout applies to each socket read rather
     * than to the whole call, and the ping interval only matters for HTTP/2 and WebSocket
     * connections.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(45, TimeUnit.SECONDS)
        .build()

    /**
     * String bodies are encoded as UTF-8 to match this declared charset.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Registriert ein neues Konto mit einem Einladungs-Token;
     *  liefert userId und Authentifizierungs-Token. */
    fun register(inviteToken: String, registrationId: Int, identityKeyB64: String): Account {
        // registrationId goes out as a JSON number, and the identity key is sent as the Base64
        // text the caller passes in.
        val body = JSONObject()
            .put("inviteToken", inviteToken)
            .put("registrationId", registrationId)
            .put("identityKey", identityKeyB64)
        val json = call(
            Request.Builder().url("$BASE_URL/v1/register")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Registrierung",
        )
        // getString throws if either field is missing, so a success reply without userId or
        // authToken still fails instead of yielding an empty account.
        return Account(json.getString("userId"), json.getString("authToken"))
    }

    /** Einen frisch erzeugten Schlüsselsatz auf dem Relay speichern.
     *  Liefert die Anzahl verbleibender Einmal-Prekeys (-1, falls nicht gemeldet). */
    fun uploadKeys(authToken: String, keys: GeneratedRegistration): Int {
        // Each one-time prekey becomes {keyId, publicKey}; an empty list still sends an empty
        // array.
        val prekeys = JSONArray()
        for (p in keys.oneTimePreKeys) {
            prekeys.put(JSONObject().put("keyId", p.keyId).put("publicKey", p.publicKey))
        }
        // The signed and Kyber prekeys carry their signatures, so the relay gets the full key set
        // in one request.
        val body = JSONObject()
            .put("signedPreKey", JSONObject()
                .put("keyId", keys.signedPreKey.keyId)
                .put("publicKey", keys.signedPreKey.publicKey)
                .put("signature", keys.signedPreKey.signature))
            .put("oneTimePreKeys", prekeys)
            .put("kyberPreKey", JSONObject()
                .put("keyId", keys.kyberPreKey.keyId)
                .put("publicKey", keys.kyberPreKey.publicKey)
                .put("signature", keys.kyberPreKey.signature))
        val json = call(
            Request.Builder().url("$BASE_URL/v1/keys")
                .addHeader("Authorization", "Bearer $authToken")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Prekey-Upload",
        )
        // optInt falls back to -1 when the field is absent or not a number, including when call
        // returned an empty object for a blank body.
        return json.optInt("oneTimePreKeysRemaining", -1)
    }

    /** Einladungs-Token erzeugen (POST /v1/admin/invites). */
    fun createInvite(authToken: String): String {
        // The POST carries a zero-byte body because OkHttp requires a body for POST.
        val json = call(
            Request.Builder().url("$BASE_URL/v1/admin/invites")
                .addHeader("Authorization", "Bearer $authToken")
                .post(ByteArray(0).toRequestBody(jsonType)).build(),
            "Invite erzeugen",
        )
        return json.getString("inviteToken")
    }

    /** Rolle des angemeldeten Kontos (GET /v1/admin/me). */
    fun myRole(authToken: String): String {
        // Any role string the server sends is passed through unchanged; a reply without "role"
        // throws.
        val json = call(
            Request.Builder().url("$BASE_URL/v1/admin/me")
                .addHeader("Authorization", "Bearer $authToken")
                .get().build(),
            "Rolle abfragen",
        )
        return json.getString("role")
    }

    /** Löst einen Hauptadmin-Schlüssel für dieses Konto ein (POST /v1/admin/claim). */
    fun claimOwner(authToken: String, key: String) {
        val body = JSONObject().put("key", key)
        // The reply is discarded; success is signalled only by returning without an exception.
        call(
            Request.Builder().url("$BASE_URL/v1/admin/claim")
                .addHeader("Authorization", "Bearer $authToken")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Hauptadmin-Schlüssel einlösen",
        )
    }

    /** Erzeugt einen neuen Hauptadmin-Schlüssel mit Label (POST /v1/admin/keys);
     *  gibt den Klartext zurück. */
    fun mintOwnerKey(authToken: String, label: String): String {
        val body = JSONObject().put("label", label)
        // The returned key is the only place the caller receives the plaintext.
        val json = call(
            Request.Builder().url("$BASE_URL/v1/admin/keys")
                .addHeader("Authorization", "Bearer $authToken")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Hauptadmin-Schlüssel erzeugen",
        )
        return json.getString("key")
    }

    /** Listet alle ausgestellten Hauptadmin-Schlüssel mit gebrauchtem/ungebrauchtem
     *  Status (GET /v1/admin/keys). */
    fun listOwnerKeys(authToken: String): List<OwnerKeyInfo> {
        // callArray is used because this endpoint answers with a top-level JSON array.
        val arr = callArray(
            Request.Builder().url("$BASE_URL/v1/admin/keys")
                .addHeader("Authorization", "Bearer $authToken")
                .get().build(),
            "Claim-Keys abrufen",
        )
        val out = ArrayList<OwnerKeyInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // optString yields an empty string for a missing label, createdBy or createdAt, while
            // isNull is true for both an absent field and JSON null, so an unused key has usedBy =
            // null and usedAt = null.
            out.add(OwnerKeyInfo(
                label = o.optString("label"),
                createdBy = o.optString("createdBy"),
                createdAt = o.optString("createdAt"),
                usedBy = if (o.isNull("usedBy")) null else o.getString("usedBy"),
                usedAt = if (o.isNull("usedAt")) null else o.getString("usedAt"),
            ))
        }
        return out
    }

    /** Alle Serverkonten mit Erstellungszeitpunkt und Rolle (GET /v1/admin/accounts). */
    fun listAccounts(authToken: String): List<AccountInfo> {
        val arr = callArray(
            Request.Builder().url("$BASE_URL/v1/admin/accounts")
                .addHeader("Authorization", "Bearer $authToken")
                .get().build(),
            "Konten abrufen",
        )
        val out = ArrayList<AccountInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // getString is strict here, so one entry missing userId, createdAt or role aborts the
            // whole list with a JSONException.
            out.add(AccountInfo(
                userId = o.getString("userId"),
                createdAt = o.getString("createdAt"),
                role = o.getString("role"),
            ))
        }
        return out
    }

    /** Befördert ein vorhandenes Serverkonto zum Admin
     *  (POST /v1/admin/roles/{userId} mit {"role":"admin"}). */
    fun grantAdmin(authToken: String, userId: String) {
        val body = JSONObject().put("role", "admin")
        // Granting and revoking share the same path and differ only in HTTP method and body.
        call(
            Request.Builder().url("$BASE_URL/v1/admin/roles/$userId")
                .addHeader("Authorization", "Bearer $authToken")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Admin-Rolle vergeben",
        )
    }

    /** Entzieht die Rolle eines Kontos (DELETE /v1/admin/roles/{userId}). */
    fun revokeRole(authToken: String, userId: String) {
        // DELETE with no body; like grantAdmin, only success or an exception comes back.
        call(
            Request.Builder().url("$BASE_URL/v1/admin/roles/$userId")
                .addHeader("Authorization", "Bearer $authToken")
                .delete().build(),
            "Rolle entziehen",
        )
    }

    /** Wie viele Einmal-Prekeys noch auf dem Relay liegen (-1, falls nicht gemeldet). */
    fun keyCount(authToken: String): Int {
        val json = call(
            Request.Builder().url("$BASE_URL/v1/keycount")
                .addHeader("Authorization", "Bearer $authToken")
                .get().build(),
            "Prekey-Zählung",
        )
        // Same -1 fallback as after a key upload, so callers can tell an unreported stock from
        // zero.
        return json.optInt("oneTimePreKeysRemaining", -1)
    }

    /** Neue Einmal-Prekeys nachliefern (gleicher POST /v1/keys wie
     *  die Erstregistrierung, aber nur mit der Liste). Liefert den neuen Vorrat zurück. */
    fun uploadOneTimePreKeys(authToken: String, keys: List<OneTimePreKeyUpload>): Int {
        // Same element shape as in uploadKeys; the body omits the signed and Kyber prekeys
        // entirely.
        val arr = JSONArray()
        for (k in keys) {
            arr.put(JSONObject().put("keyId", k.keyId).put("publicKey", k.publicKey))
        }
        val body = JSONObject().put("oneTimePreKeys", arr)
        val json = call(
            Request.Builder().url("$BASE_URL/v1/keys")
                .addHeader("Authorization", "Bearer $authToken")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Prekey-Nachschub",
        )
        // The returned count is the relay's stock after this upload, or -1 when it is not
        // reported.
        return json.optInt("oneTimePreKeysRemaining", -1)
    }

    /** Das Prekey-Paket eines Kontakts abrufen (GET /v1/keys/{userId}).
     *  Einmal- und Kyber-Prekey sind optional; ohne signedPreKey schlägt der Abruf fehl. */
    fun fetchBundle(authToken: String, userId: String): RemoteBundle {
        val json = call(
            Request.Builder().url("$BASE_URL/v1/keys/$userId")
                .addHeader("Authorization", "Bearer $authToken")
                .get().build(),
            "Kontakt-Abruf",
        )
        // optJSONObject returns null for a missing or non-object field, which becomes a readable
        // error rather than a JSONException.
        val spk = json.optJSONObject("signedPreKey")
            ?: throw IllegalStateException("Kontakt hat keine Prekeys hochgeladen")
        // When the relay sends no one-time or Kyber prekey, the safe calls leave every matching
        // bundle field null; for example, no oneTimePreKey gives oneTimePreKeyId = null and
        // oneTimePreKeyB64 = null.
        val otpk = json.optJSONObject("oneTimePreKey")
        val kyber = json.optJSONObject("kyberPreKey")
        return RemoteBundle(
            userId = json.getString("userId"),
            registrationId = json.getInt("registrationId"),
            identityKeyB64 = json.getString("identityKey"),
            signedPreKeyId = spk.getInt("keyId"),
            signedPreKeyB64 = spk.getString("publicKey"),
            signedPreKeySigB64 = spk.getString("signature"),
            oneTimePreKeyId = otpk?.getInt("keyId"),
            oneTimePreKeyB64 = otpk?.getString("publicKey"),
            kyberPreKeyId = kyber?.getInt("keyId"),
            kyberPreKeyB64 = kyber?.getString("publicKey"),
            kyberPreKeySigB64 = kyber?.getString("signature"),
        )
    }

    /**
     * Ein verschlüsseltes Medienpaket mit erlaubter Download-Anzahl ablegen;
     * liefert die blobId.
     */
    fun uploadBlob(authToken: String, ciphertext: ByteArray, downloads: Int): String {
        // The download limit travels in the query string, because the body is the raw ciphertext
        // sent as octet-stream and not JSON; the reply is still parsed as a JSON object.
        val json = call(
            Request.Builder()
                .url("$BASE_URL/v1/blobs?downloads=$downloads")
                .addHeader("Authorization", "Bearer $authToken")
                .post(ciphertext.toRequestBody(
                    "application/octet-stream".toMediaType()))
                .build(),
            "Anhang-Upload",
        )
        return json.getString("blobId")
    }

    /** Ein Paket laden; ohne Body wird ein leeres Array geliefert. */
    fun downloadBlob(authToken: String, blobId: String): ByteArray {
        val request = Request.Builder().url("$BASE_URL/v1/blobs/$blobId")
            .addHeader("Authorization", "Bearer $authToken")
            .get().build()
        // This bypasses call because the body is binary; use closes the response on every path,
        // and the error message carries only the status code, not the body.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Anhang-Download fehlgeschlagen (${response.code})")
            }
            // A missing body becomes an empty array, so callers cannot tell it apart from an empty
            // blob.
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Die TURN-/ICE-Server laden (GET /v1/turn). Leere Benutzernamen und
     * Zugangsdaten werden zu null.
     */
    fun turnConfig(authToken: String): List<IceServerConfig> {
        val json = call(
            Request.Builder().url("$BASE_URL/v1/turn")
                .addHeader("Authorization", "Bearer $authToken")
                .get().build(),
            "TURN-Konfiguration",
        )
        // getJSONArray throws if iceServers is absent, so a blank success body fails here.
        val arr = json.getJSONArray("iceServers")
        val out = ArrayList<IceServerConfig>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // urls must be a JSON array; a server sending a single string makes getJSONArray
            // throw.
            val urlsArr = o.getJSONArray("urls")
            val urls = ArrayList<String>()
            for (j in 0 until urlsArr.length()) urls.add(urlsArr.getString(j))
            // optString returns an empty string when the field is absent, and ifBlank also turns
            // whitespace-only values into null.
            out.add(IceServerConfig(
                urls = urls,
                username = o.optString("username").ifBlank { null },
                credential = o.optString("credential").ifBlank { null },
            ))
        }
        return out
    }

    /**
     * Eine verschlüsselte Nachricht an recipientId versenden.
     */
    fun sendMessage(authToken: String, recipientId: String, type: Int, bodyB64: String) {
        // sentAt is the sender's clock in milliseconds since the epoch, taken when the body is
        // built.
        val body = JSONObject()
            .put("type", type)
            .put("body", bodyB64)
            .put("sentAt", System.currentTimeMillis())
        call(
            Request.Builder().url("$BASE_URL/v1/messages/$recipientId")
                .addHeader("Authorization", "Bearer $authToken")
                .post(body.toString().toRequestBody(jsonType)).build(),
            "Senden",
        )
    }

    /**
     * The body is read in full before the status check so error replies can be quoted; for
     * example, a 403 with {"error":"forbidden"} during sendMessage raises "Senden fehlgeschlagen
     * (403): forbidden". A success body that is not valid JSON throws a JSONException.
     */
    private fun call(request: Request, what: String): JSONObject {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("$what fehlgeschlagen (${response.code}): ${errorText(text)}")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /** Wie [call], aber für Endpunkte, die ein JSON-Array statt eines Objekts zurückgeben
     *  (z. B. GET /v1/admin/keys). */
    private fun callArray(request: Request, what: String): JSONArray {
        // Same flow as call, except that a blank success body becomes an empty array, so the list
        // methods return an empty list.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("$what fehlgeschlagen (${response.code}): ${errorText(text)}")
            }
            return if (text.isBlank()) JSONArray() else JSONArray(text)
        }
    }

    /**
     * A JSON object body yields its "error" field, or the whole body when that field is missing; a
     * plain text or HTML body fails to parse, and runCatching then returns the raw text.
     */
    private fun errorText(body: String): String =
        runCatching { JSONObject(body).optString("error", body) }.getOrDefault(body)
}
