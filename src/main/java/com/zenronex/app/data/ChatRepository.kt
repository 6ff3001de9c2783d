/*
 * Keeps contacts, 1:1 chats and groups in the local database and carries messages between them and
 * the server. Outgoing text, media and control payloads are built as JSON, encrypted per recipient
 * through SessionManager and handed to ZenronexApi; onEnvelope decrypts incoming envelopes and
 * dispatches on their "kind" to store messages or update groups, receipts, reactions and
 * tombstones. A group chat id is "g:" plus the group id, a 1:1 chat id is the peer's user id.
 * Changes are announced on the changes flow as a chat id or "*", and user-visible arrivals on the
 * incoming flow. Attachments are uploaded once as an encrypted blob whose key travels inside the
 * encrypted message, and received blobs are fetched on a background IO scope.
 */
package com.zenronex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Base64
import com.zenronex.app.call.CallManager
import com.zenronex.app.crypto.MediaCrypto
import com.zenronex.app.crypto.SessionManager
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kontakte, Chats und Gruppen. Nachrichten werden auf dem Gerät über den
 * [SessionManager] (Signal-Protokoll) ver- und entschlüsselt und über den
 * Zenronex-Server zugestellt; Anhänge liegen dort als verschlüsselte Blobs.
 *
 * Gruppennachrichten werden einzeln an jedes Mitglied (1:1-E2E) verschlüsselt
 * verschickt. Gruppen verwalten die Admins: Mitglieder hinzufügen/entfernen,
 * umbenennen, Admin-Rechte vergeben/entziehen.
 */
class ChatRepository private constructor(internal val context: Context) {

    /**
     * Database helper for every query below; each method fetches readableDatabase or
     * writableDatabase at the point of use.
     */
    private val db = ZenronexDb.get(context)
    private val sessions = SessionManager(context)
    /**
     * SupervisorJob keeps one failing launch, such as a receipt or a download, from cancelling the
     * others; Dispatchers.IO because the launched work does network and file I/O.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Lokaler Medien-Cache (entschlüsselte Anhänge/Sprachnachrichten). */
    private val mediaDir = File(context.filesDir, "media").apply { mkdirs() }

    /** Eine ChatId hat sich geändert (neue Nachricht, Lesestatus, ...).
     *  "*" = alles neu laden (z.B. Chat-Liste). */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Read-only view for the UI. Values arrive through notifyChange with tryEmit, which does not
     * suspend, so a value can be lost when a collector lags and all 64 buffer slots are taken.
     */
    val changes: SharedFlow<String> = _changes

    /** Eine eingehende Nachricht → die UI kann eine In-App-Benachrichtigung zeigen. */
    private val _incoming = MutableSharedFlow<IncomingNotification>(extraBufferCapacity = 16)
    /**
     * Read-only view of arrival notifications; same tryEmit behaviour as changes, with a 16-slot
     * buffer.
     */
    val incoming: SharedFlow<IncomingNotification> = _incoming

    /**
     * Non-suspending, so it can be called right after a database write on any thread; the Boolean
     * result of tryEmit is ignored.
     */
    internal fun notifyChange(chatId: String) {
        _changes.tryEmit(chatId)
    }

    /**
     * Throws IllegalStateException when RegistrationStore holds no user id, so every path that
     * calls this needs a finished registration.
     */
    private fun myId(): String =
        RegistrationStore.currentUserId(context)
            ?: error("Nicht registriert")

    /**
     * Adds or renames a 1:1 contact; its user id doubles as the chat id.
     */
    fun addContact(userId: String, name: String) {
        // Example: " wspr-ab2c-d3ef " becomes "WSPR-AB2C-D3EF" before the format check.
        val normalized = userId.trim().uppercase()
        // Requires "WSPR" and exactly two groups of a dash plus four characters from A–Z and 2–9;
        // "WSPR-AB12-CDEF" fails because of the 1.
        require(normalized.matches(Regex("^WSPR(-[A-Z2-9]{4}){2}$"))) {
            "Ungültige User-ID — Format: WSPR-XXXX-XXXX"
        }
        // Compared after normalization, so a lower-case form of the own id is rejected too.
        require(normalized != myId()) { "Das ist deine eigene ID" }
        // Runs before any database write, so if setting up the session throws, no contact row is
        // created.
        sessions.ensureSession(normalized)
        // INSERT OR IGNORE keeps an existing row and its added_at; a blank name falls back to the
        // id itself.
        db.writableDatabase.execSQL(
            "INSERT OR IGNORE INTO contacts (user_id, name, added_at) VALUES (?, ?, ?)",
            arrayOf(normalized, name.trim().ifEmpty { normalized }, System.currentTimeMillis()),
        )
        // Name auch bei bereits vorhandenem Kontakt aktualisieren.
        db.writableDatabase.execSQL(
            "UPDATE contacts SET name=? WHERE user_id=?",
            arrayOf(name.trim().ifEmpty { normalized }, normalized),
        )
        // The user id is also the 1:1 chat id, so an open chat with this contact refreshes.
        notifyChange(normalized)
    }

    /**
     * Sorted by name without regard to case; contacts created by ensureContact sort under their
     * id, which is also their placeholder name.
     */
    fun contacts(): List<Contact> {
        val db = db.readableDatabase
        return db.rawQuery("SELECT user_id, name FROM contacts ORDER BY name COLLATE NOCASE", null).use { c ->
            val list = mutableListOf<Contact>()
            // Columns 0 and 1 follow the SELECT order user_id, name.
            while (c.moveToNext()) list.add(Contact(c.getString(0), c.getString(1)))
            list
        }
    }

    /**
     * Falls back to the raw user id for ids with no contact row; the return inside use still
     * closes the cursor.
     */
    fun contactName(userId: String): String {
        db.readableDatabase.rawQuery("SELECT name FROM contacts WHERE user_id=?", arrayOf(userId)).use { c ->
            return if (c.moveToFirst()) c.getString(0) else userId
        }
    }

    /**
     * Updates no row for an unknown id but still emits the change.
     */
    fun renameContact(userId: String, newName: String) {
        require(newName.isNotBlank()) { "Name fehlt" }
        db.writableDatabase.execSQL(
            "UPDATE contacts SET name=? WHERE user_id=?",
            arrayOf(newName.trim(), userId),
        )
        notifyChange(userId)
    }

    // ─── Profil: eigener Anzeigename ─────────────────────────────────────────────

    /** Der eigene, mit Nachrichten mitgeschickte Anzeigename (oder null). */
    fun profileName(): String? =
        db.kvGet(KV_PROFILE_NAME)?.takeIf { it.isNotBlank() }

    /**
     * Stores the trimmed name; a blank value makes profileName return null afterwards. The result
     * is true unconditionally.
     */
    fun setProfileName(name: String): Boolean {
        db.kvPut(KV_PROFILE_NAME, name.trim())
        return true
    }

    /** Name, unter dem ICH gerade chatte: Profilname, sonst die User-ID. */
    fun myDisplayName(): String = profileName() ?: myId()

    // ─── Profilbild: sende-Avatar, Empfangen über "avatar"-Controlnachricht ──────

    /** Eigenes Profilbild (Base64) oder null. */
    fun profileAvatar(): String? =
        db.kvGet(KV_PROFILE_AVATAR)?.takeIf { it.isNotBlank() }

    /**
     * Null is stored as an empty string, which profileAvatar then reports as null.
     */
    fun setProfileAvatar(b64: String?) {
        db.kvPut(KV_PROFILE_AVATAR, b64 ?: "")
    }

    /**
     * Null both when the contact is missing and when its avatar column is NULL or blank.
     */
    fun contactAvatar(userId: String): String? =
        db.readableDatabase.rawQuery("SELECT avatar FROM contacts WHERE user_id=?", arrayOf(userId)).use { c ->
            if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }

    /** Avatar-Teilen-Status eines Kontakts: 0 = noch nie geteilt,
     *  1 = geteilt, 2 = "nicht jetzt". */
    fun avatarShareState(userId: String): Int =
        db.readableDatabase.rawQuery("SELECT avatar_shared FROM contacts WHERE user_id=?", arrayOf(userId))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Hat die Verbindung beidseitig funktioniert (ich habe DIESEM Kontakt schon
     *  gesendet UND er mir)? */
    fun hasBilateralExchange(userId: String): Boolean {
        // Both checks look at the 1:1 chat only; logCall rows also carry the mine flag, so a
        // logged call counts as an exchange in its direction.
        val db = db.readableDatabase
        val mine = db.rawQuery(
            "SELECT 1 FROM chat_messages WHERE chat_id=? AND mine=1 LIMIT 1",
            arrayOf(userId),
        ).use { it.moveToFirst() }
        val theirs = db.rawQuery(
            "SELECT 1 FROM chat_messages WHERE chat_id=? AND mine=0 LIMIT 1",
            arrayOf(userId),
        ).use { it.moveToFirst() }
        return mine && theirs
    }

    /** Eigenes Profilbild per E2E-"avatar"-Controlnachricht an [userId] schicken. */
    fun shareAvatarWith(userId: String) {
        // Without an own avatar nothing is sent and the share state stays as it is.
        val img = profileAvatar() ?: return
        // Control payload of kind "avatar"; the receiver stores "img" on the sender's contact row
        // in onEnvelope.
        val payload = JSONObject().put("v", 1).put("kind", "avatar").put("img", img).toString()
        // Only a sent picture counts as shared; after a failure the prompt comes again.
        runCatching { sendControl(userId, payload) }.onFailure { return }
        // Reached only when sendControl returned without throwing.
        db.writableDatabase.execSQL("UPDATE contacts SET avatar_shared=1 WHERE user_id=?", arrayOf(userId))
        notifyChange(userId)
    }

    /** "Nicht jetzt": Teilen-Frage für diesen Kontakt zurückstellen (nur wenn noch nicht geteilt). */
    fun snoozeAvatarShare(userId: String) {
        // The avatar_shared=0 condition keeps a shared state 1 from turning into 2; snoozing twice
        // changes nothing.
        db.writableDatabase.execSQL("UPDATE contacts SET avatar_shared=2 WHERE user_id=? AND avatar_shared=0", arrayOf(userId))
        notifyChange(userId)
    }

    // ─── Anrufe (Signaling zwischen CallManager und Server) ──────────────────────

    /** Anrufsignal ("call-"-kind) für [peerId] E2E-verschlüsselt senden. */
    fun sendCallSignal(peerId: String, json: JSONObject) = sendControl(peerId, json.toString())

    /**
     * Placeholder row whose name equals the id; applySenderName uses exactly that equality to
     * detect a contact with no chosen name.
     */
    private fun ensureContact(userId: String) {
        db.writableDatabase.execSQL(
            "INSERT OR IGNORE INTO contacts (user_id, name, added_at) VALUES (?, ?, ?)",
            arrayOf(userId, userId, System.currentTimeMillis()),
        )
    }

    /** Mitgeschickten Namen nur übernehmen, solange der Kontakt noch keinen eigenen hat (name = user_id). */
    private fun applySenderName(userId: String, senderName: String?) {
        // A missing "sn" and a blank one are treated alike: nothing changes.
        val name = senderName?.trim().orEmpty()
        if (name.isEmpty()) return
        // The name=user_id condition means a name the user set, or one taken from an earlier
        // message, is not overwritten; only placeholder rows from ensureContact are renamed.
        db.writableDatabase.execSQL(
            "UPDATE contacts SET name=? WHERE user_id=? AND name=user_id",
            arrayOf(name, userId),
        )
    }

    // ─── Gruppen ────────────────────────────────────────────────────────────────

    /** Legt eine Gruppe an (ich werde Admin) und informiert alle Mitglieder. */
    fun createGroup(name: String, memberIds: List<String>): String {
        // Rejects a blank name before any id is drawn or anything stored.
        require(name.isNotBlank()) { "Gruppenname fehlt" }
        require(memberIds.isNotEmpty()) { "Mindestens ein Mitglied wählen" }
        // 16 hex characters from SecureRandom, see randomGid.
        val gid = randomGid()
        // The creator is the only admin at first, so storeGroup sets iam_admin to 1.
        val admins = listOf(myId())
        storeGroup(gid, name.trim(), memberIds, admins)
        // Read back so members come from the table, without the own id and with contact rows
        // created; the !! holds because the row was written just above.
        val group = group(gid)!!
        // Each other member gets the ginfo; broadcastGinfo puts the own id back into the sent
        // member list.
        broadcastGinfo(gid, name.trim(), group.members, admins, group.members)
        notifyChange("g:$gid")
        return gid
    }

    /**
     * Upserts the group row and replaces its member rows with the given list. The own user is not
     * stored in group_members; whether they are admin lives in groups.iam_admin.
     */
    private fun storeGroup(
        gid: String,
        name: String,
        members: List<String>,
        admins: List<String>,
    ) {
        // The own admin flag is derived from the admin list, so passing a list without the own id
        // drops it.
        val iAmAdmin = admins.contains(myId())
        val db = db.writableDatabase
        // OR IGNORE keeps created_at of an existing group; name and flag are set by the UPDATE
        // below in both cases.
        db.execSQL(
            "INSERT OR IGNORE INTO groups (gid, name, created_at, iam_admin) VALUES (?, ?, ?, ?)",
            arrayOf(gid, name, System.currentTimeMillis(), if (iAmAdmin) 1 else 0),
        )
        db.execSQL(
            "UPDATE groups SET name=?, iam_admin=? WHERE gid=?",
            arrayOf(name, if (iAmAdmin) 1 else 0, gid),
        )
        // Member rows are deleted and rewritten, so members missing from the new list are removed.
        db.execSQL("DELETE FROM group_members WHERE gid=?", arrayOf(gid))
        // Each stored member also gets a placeholder contact row, which lets contactName and
        // applySenderName find them later.
        members.filter { it != myId() }.forEach { uid ->
            ensureContact(uid)
            db.execSQL(
                "INSERT OR IGNORE INTO group_members (gid, user_id, is_admin) VALUES (?, ?, ?)",
                arrayOf(gid, uid, if (admins.contains(uid)) 1 else 0),
            )
        }
    }

    /**
     * Builds a Group from two queries, or returns null when the group row is missing.
     */
    fun group(gid: String): Group? {
        var name: String?
        var iamAdmin: Boolean
        db.readableDatabase.rawQuery("SELECT name, iam_admin FROM groups WHERE gid=?", arrayOf(gid)).use { c ->
            if (!c.moveToFirst()) return null
            // getString can yield null for a NULL name, which the name!! below would turn into an
            // exception.
            name = c.getString(0)
            iamAdmin = c.getInt(1) == 1
        }
        val members = mutableListOf<String>()
        val admins = mutableListOf<String>()
        db.readableDatabase.rawQuery(
            "SELECT user_id, is_admin FROM group_members WHERE gid=?",
            arrayOf(gid),
        ).use { c ->
            while (c.moveToNext()) {
                val uid = c.getString(0)
                members.add(uid)
                // is_admin 1 marks another admin; the own admin state is added separately below.
                if (c.getInt(1) == 1) admins.add(uid)
            }
        }
        // Members never contain the own id, but admins does when iam_admin is set. Example:
        // members [A, B] with B admin and me admin gives admins [B, me].
        if (iamAdmin) admins.add(myId())
        return Group(gid, name!!, members, admins, iamAdmin)
    }

    /** Fügt ein oder mehrere Mitglieder hinzu. Nur Admins können das.
     *  Sendet allen Gruppenmitgliedern ein aktualisiertes "ginfo" mit der neuen Mitgliederliste. */
    fun addGroupMembers(gid: String, newMemberIds: List<String>) {
        // An unknown group fails with IllegalStateException, a non-admin with
        // IllegalArgumentException.
        val g = group(gid) ?: error("Unbekannte Gruppe")
        require(g.iamAdmin) { "Nur Admins können Mitglieder hinzufügen" }
        // Same trim and upper-casing as addContact but without the format check; the own id and
        // current members are dropped.
        val normalized = newMemberIds.map { it.trim().uppercase() }
            .filter { it != myId() && !g.members.contains(it) }
        // Nothing new to add: no write, no broadcast.
        if (normalized.isEmpty()) return
        // Sessions for the new members are set up before storing, so a throwing ensureSession
        // leaves the group unchanged.
        normalized.forEach { sessions.ensureSession(it) }
        // distinct also removes ids repeated within newMemberIds.
        val allMembers = (g.members + normalized).distinct()
        // g.admins includes the own id when admin, so iam_admin stays set.
        storeGroup(gid, g.name, allMembers, g.admins)
        // New members are among the recipients, which is how they first learn about the group.
        broadcastGinfo(gid, g.name, allMembers, g.admins, allMembers)
        notifyChange("g:$gid")
    }

    /** Benennt eine Gruppe um (nur Admins). Informiert alle Mitglieder. */
    fun renameGroup(gid: String, newName: String) {
        // Checked before the group lookup, so a blank name fails even for unknown groups.
        require(newName.isNotBlank()) { "Name fehlt" }
        val g = group(gid) ?: error("Unbekannte Gruppe")
        require(g.iamAdmin) { "Nur Admins können die Gruppe umbenennen" }
        // Members and admins are passed unchanged; only the name differs.
        storeGroup(gid, newName.trim(), g.members, g.admins)
        broadcastGinfo(gid, newName.trim(), g.members, g.admins, g.members)
        notifyChange("g:$gid")
    }

    /** Entfernt ein Mitglied aus der Gruppe (nur Admins). */
    fun removeGroupMember(gid: String, who: String) {
        // There is no check that who is a member; for a non-member the lists below come out
        // unchanged.
        val g = group(gid) ?: error("Unbekannte Gruppe")
        require(g.iamAdmin) { "Nur Admins können Mitglieder entfernen" }
        val payload = JSONObject()
            .put("v", 1).put("kind", "gremove")
            .put("gid", gid).put("who", who).toString()
        // The removed user gets the "gremove" first; a failed send is ignored. On their side
        // onEnvelope deletes the group when "who" is their own id and the sender is an admin.
        runCatching { sendControl(who, payload) }
        val newMembers = g.members.filter { it != who }
        val newAdmins = g.admins.filter { it != who }
        storeGroup(gid, g.name, newMembers, newAdmins)
        // The removed user is not in newMembers and so does not get this ginfo.
        broadcastGinfo(gid, g.name, newMembers, newAdmins, newMembers)
        notifyChange("g:$gid")
    }

    /** Macht ein Mitglied zum Admin (nur Admins). */
    fun promoteToAdmin(gid: String, who: String) {
        // Requires the own admin flag before anything else is checked.
        val g = group(gid) ?: error("Unbekannte Gruppe")
        require(g.iamAdmin) { "Nur Admins können andere zu Admins machen" }
        // The own id is not in members, so promoting oneself fails here.
        require(g.members.contains(who)) { "Kein Mitglied dieser Gruppe" }
        // distinct keeps an already-admin member from appearing twice.
        val newAdmins = (g.admins + who).distinct()
        storeGroup(gid, g.name, g.members, newAdmins)
        broadcastGinfo(gid, g.name, g.members, newAdmins, g.members)
        notifyChange("g:$gid")
    }

    /** Entzieht einem Admin die Admin-Rechte (nur Admins). */
    fun demoteFromAdmin(gid: String, who: String) {
        // Requires the own admin flag; who need not be an admin or member.
        val g = group(gid) ?: error("Unbekannte Gruppe")
        require(g.iamAdmin) { "Nur Admins können Admin-Rechte entziehen" }
        // Passing the own id removes it from the list, so storeGroup clears iam_admin and the sent
        // admin list no longer names the own user.
        val newAdmins = g.admins.filter { it != who }
        storeGroup(gid, g.name, g.members, newAdmins)
        broadcastGinfo(gid, g.name, g.members, newAdmins, g.members)
        notifyChange("g:$gid")
    }

    /** Setzt oder entzieht Admin-Rechte eines Mitglieds (nur Admins). */
    fun setGroupAdmin(gid: String, who: String, admin: Boolean) =
        if (admin) promoteToAdmin(gid, who) else demoteFromAdmin(gid, who)

    /**
     * An unknown group returns quietly with nothing sent.
     */
    fun leaveGroup(gid: String) {
        val group = group(gid) ?: return
        // Receivers take the leaving user from the envelope's sender, not from "who".
        val payload = JSONObject().put("v", 1).put("kind", "gleave")
            .put("gid", gid).put("who", myId())
        // Optional "sn" so receivers can name a contact they only know by id.
        profileName()?.let { payload.put("sn", it) }
        val leaveMsg = payload.toString()
        // Sent member by member; a failed send is skipped and the rest continue.
        group.members.forEach { runCatching { sendControl(it, leaveMsg) } }
        // The local group is removed whether or not the sends succeeded.
        deleteGroupLocal(gid)
        // "*" because the group disappears from the chat list, not just from one chat.
        notifyChange("*")
    }

    /**
     * Sends the full group state as one "ginfo" to each recipient; receivers replace their member
     * list with it.
     */
    private fun broadcastGinfo(
        gid: String,
        name: String,
        members: List<String>,
        admins: List<String>,
        recipients: List<String>,
    ) {
        // Storage leaves the own id out, so it is added here. Example: members [A, B] from me
        // gives [A, B, me]; A's storeGroup then drops A and keeps [B, me].
        val allMembers = (members + myId()).distinct()
        val payload = JSONObject()
            .put("v", 1).put("kind", "ginfo")
            .put("gid", gid).put("name", name)
            .put("members", JSONArray(allMembers))
            .put("admins", JSONArray(admins))
        // The sender name rides along so receivers can rename placeholder contacts.
        profileName()?.let { payload.put("sn", it) }
        val infoStr = payload.toString()
        // runCatching per recipient: one failing session or request does not stop the rest.
        recipients.forEach { member ->
            runCatching { sendControl(member, infoStr) }
        }
    }

    /**
     * Encrypts one payload for one recipient and posts it; exceptions reach the caller, and most
     * callers wrap it in runCatching.
     */
    private fun sendControl(member: String, payload: String) {
        val cipher = sessions.encryptTo(member, payload.toByteArray(Charsets.UTF_8))
        ZenronexApi.sendMessage(RegistrationStore.authToken(context), member, cipher.type, cipher.bodyB64)
    }

    /**
     * Removes member rows, the group row, its messages and its read marker; nothing is sent.
     */
    private fun deleteGroupLocal(gid: String) {
        val db = db.writableDatabase
        db.execSQL("DELETE FROM group_members WHERE gid=?", arrayOf(gid))
        db.execSQL("DELETE FROM groups WHERE gid=?", arrayOf(gid))
        db.execSQL("DELETE FROM chat_messages WHERE chat_id=?", arrayOf("g:$gid"))
        db.execSQL("DELETE FROM chat_reads WHERE chat_id=?", arrayOf("g:$gid"))
    }

    // ─── Senden ─────────────────────────────────────────────────────────────────

    fun sendText(chatId: String, text: String, replyTo: ReplyRef? = null) {
        // Sent and stored text is the trimmed form.
        val trimmed = text.trim()
        // Whitespace-only input returns without sending or storing.
        if (trimmed.isEmpty()) return
        val sentAt = System.currentTimeMillis()
        // The mid lets receivers reference this message in receipts, reactions, replies and
        // deletes.
        val mid = randomMid()

        // "g:" selects the group path; target is the bare gid or, for 1:1, the unchanged user id.
        val isGroup = chatId.startsWith("g:")
        val target = chatId.removePrefix("g:")
        // Group texts carry "gid" so receivers can file them in the right group.
        val payload = JSONObject()
            .put("v", 1)
            .put("kind", if (isGroup) "gtext" else "text")
            .apply { if (isGroup) put("gid", target) }
            .put("text", trimmed)
            .put("sentAt", sentAt)
            .put("mid", mid)
            .apply { profileName()?.let { put("sn", it) } }
            .putReply(replyTo)
            .toString()
        // Group members exclude the own id, so no copy goes to oneself.
        val recipients = if (isGroup) {
            group(target)?.members
                ?: throw IllegalStateException("Unbekannte Gruppe")
        } else {
            listOf(chatId)
        }
        // Errors here are not caught; they reach the caller, and the local insert below is not
        // reached.
        recipients.forEach { member ->
            val cipher = sessions.encryptTo(member, payload.toByteArray(Charsets.UTF_8))
            ZenronexApi.sendMessage(RegistrationStore.authToken(context), member, cipher.type, cipher.bodyB64)
        }
        // Stored as own message; status and deleted start at the table defaults and are raised
        // later by receipts.
        insertMessage(chatId, myId(), mine = true, body = trimmed, sentAt = sentAt, mid = mid, reply = replyTo)
        notifyChange(chatId)
    }

    // ─── Anhänge / Sprachnachrichten ────────────────────────────────────────────

    /**
     * Schickt einen Anhang [bytes] (z.B. Sprachnachricht, Bild, Videonotiz, Datei) an
     * [chatId]. Zufälliger Schlüssel, Ciphertext als Blob auf den Server, der Schlüssel
     * (samt Blob-Id) reist im Signal-verschlüsselten Text. Gruppen: dieselbe Blob-Id
     * und derselbe Schlüssel für alle Mitglieder.
     */
    fun sendAttachment(
        chatId: String,
        kind: String,
        mime: String,
        name: String,
        bytes: ByteArray,
        durationMs: Long = 0,
        caption: String = "",
        replyTo: ReplyRef? = null,
        peaks: List<Int> = emptyList(),
    ) {
        // sentAt and mid are fixed before any network work so all recipients get the same values
        // as the local row.
        val sentAt = System.currentTimeMillis()
        val mid = randomMid()
        // A fresh key per attachment, so blobs never share keys across sends.
        val key = MediaCrypto.newKey()
        // Encrypted once; the same ciphertext serves all recipients.
        val encrypted = MediaCrypto.encrypt(bytes, key)
        val isGroup = chatId.startsWith("g:")
        val target = chatId.removePrefix("g:")
        // Gruppe: an alle (aktuellen) Mitglieder; 1:1: nur an den Peer.
        val recipients = if (isGroup) {
            // Unknown groups throw IllegalStateException before anything is uploaded.
            group(target)?.members ?: throw IllegalStateException("Unbekannte Gruppe")
        } else {
            listOf(chatId)
        }
        // A group with no other members stops here, before the upload.
        if (recipients.isEmpty()) throw IllegalArgumentException("Keine Empfänger")
        // Upload: EINE Blob-Id für alle Empfänger.
        val blobId = ZenronexApi.uploadBlob(RegistrationStore.authToken(context), encrypted, recipients.size)
        // The sender keeps the plaintext under the blob id, so its own copy needs no download.
        val localPath = saveMedia(blobId, bytes)

        // Same object is sent and stored; the stored copy keeps the key and blob id, which
        // retryDownload relies on for received messages.
        val attJson = JSONObject()
            .put("kind", kind)
            .put("mime", mime)
            .put("name", name)
            .put("size", bytes.size)
            .put("blobId", blobId)
            .put("key", Base64.encodeToString(key, Base64.NO_WRAP))
            .put("durationMs", durationMs)
            .apply { if (peaks.isNotEmpty()) put("peaks", JSONArray(peaks)) }
        // Je Empfänger ein eigener verschlüsselter Umschlag — Blob-Id und Schlüssel
        // reisen im Text, der Ciphertext selbst liegt nur EINMAL auf dem Server.
        val payload = JSONObject()
            .put("v", 1)
            .put("kind", if (isGroup) "gmedia" else "media")
            .apply { if (isGroup) put("gid", target) }
            .put("text", caption)
            .put("sentAt", sentAt)
            .put("mid", mid)
            .apply { profileName()?.let { put("sn", it) } }
            .putReply(replyTo)
            .put("att", attJson)
            .toString()
        // Each recipient gets the same payload under its own Signal session; errors propagate and
        // skip the local insert.
        recipients.forEach { member ->
            val cipher = sessions.encryptTo(member, payload.toByteArray(Charsets.UTF_8))
            ZenronexApi.sendMessage(RegistrationStore.authToken(context), member, cipher.type, cipher.bodyB64)
        }

        // The local row gets the caption as body and the saved file as local_path.
        insertMessage(chatId, myId(), mine = true, body = caption, sentAt = sentAt, attachment = attJson, localPath = localPath, mid = mid, reply = replyTo)
        notifyChange(chatId)
    }

    /**
     * Leitet eine Nachricht an andere Chats weiter — als NEUE Nachricht mit
     * eigener mid im Ziel-Chat (keine Chat-übergreifende Referenz). Anhänge
     * gehen als frischer verschlüsselter Anhang (Blob re-upload) mit.
     */
    fun forward(messageId: Long, targetChatIds: List<String>) {
        // Throws IllegalStateException for an unknown row id.
        val m = messageById(messageId) ?: error("Nachricht nicht gefunden")
        // Tombstones have no content left to forward.
        if (m.deleted) throw IllegalArgumentException("Gelöschte Nachricht")
        val att = m.attachment
        // distinct keeps a repeated target from getting two copies.
        targetChatIds.distinct().forEach { cid ->
            if (att != null && att.localPath != null) {
                val bytes = File(att.localPath).readBytes()
                // sendAttachment draws a new key, blob and mid; the reply reference is dropped.
                sendAttachment(cid, att.kind, att.mime, att.name, bytes, att.durationMs, m.body, null, att.peaks)
            } else if (m.body.isNotBlank()) {
                // A message with neither a local file nor text sends nothing to that target.
                sendText(cid, m.body, null)
            }
        }
    }

    // ─── Empfangen ──────────────────────────────────────────────────────────────

    /** Entschlüsselt eine eingehende Nachricht und verarbeitet/speichert sie.
     *  Liefert true, sobald der Umschlag verarbeitet ist. */
    fun onEnvelope(senderId: String, type: Int, bodyB64: String): Boolean {
        // A null from decryptFrom is still reported as handled, so the envelope is dropped without
        // a stored message.
        val decrypted = sessions.decryptFrom(senderId, type, bodyB64) ?: return true
        // Non-JSON plaintext throws here and propagates out of onEnvelope.
        val json = JSONObject(String(decrypted, Charsets.UTF_8))

        // Anrufsignale gehören zum Anruf-System, nicht in die Nachrichten-DB.
        json.optString("kind").takeIf { it.startsWith("call-") }?.let {
            // Call signals are handed to CallManager and nothing is stored.
            CallManager.onSignal(context, senderId, json)
            return true
        }

        // Profilbild-Control: Avatar am Kontakt speichern.
        if (json.optString("kind") == "avatar") {
            // The sender becomes a contact even if unknown, so the avatar has a row to land on.
            ensureContact(senderId)
            // A blank "img" becomes null, which clears the stored avatar.
            val img = json.optString("img").takeIf { it.isNotBlank() }
            db.writableDatabase.execSQL(
                "UPDATE contacts SET avatar=? WHERE user_id=?",
                arrayOf(img, senderId),
            )
            notifyChange(senderId)
            // Handled fully; none of the message branches below run.
            return true
        }

        // Anzeigename: je Nachricht mitgeschickt → Kontakt, der bisher keinen
        // echten Namen hatte, damit benennen.
        val senderName = json.optString("sn").takeIf { it.isNotBlank() }
        // When the sender is the own id, messages are stored but raise no notification or receipt.
        val fromSelf = senderId == myId()
        // Kinds not listed below fall through and still count as handled.
        when (val kind = json.optString("kind")) {
            "gleave" -> {
                // Mitglied hat die Gruppe verlassen (nur der Absender selbst).
                val gid = json.getString("gid")
                // The leaving user is the authenticated sender, so a member can only remove
                // themselves.
                val who = senderId
                // An unknown group is ignored; no admin check is needed because only the sender's
                // own entry is removed.
                group(gid)?.let { g ->
                    storeGroup(gid, g.name,
                        g.members.filter { it != who },
                        g.admins.filter { it != who })
                    notifyChange("g:$gid")
                }
            }
            "media", "gmedia" -> {
                // Verschlüsselter Anhang (Sprachnachricht/Bild/Datei/Notiz). Blob-Id
                // und Schlüssel kommen im Text mit → Download/Entschlüsseln im Hintergrund.
                val isGroup = kind == "gmedia"
                // Empty string for 1:1 media, where it is not used.
                val gid = json.optString("gid")
                val realChat = if (isGroup) "g:$gid" else senderId
                // A known group drops media from non-members; for an unknown group group(gid) is
                // null, null == false is false, and the message is accepted.
                if (isGroup && !fromSelf && group(gid)?.members?.contains(senderId) == false) return true
                ensureContact(senderId)
                applySenderName(senderId, senderName)
                // Unknown group gets the placeholder name "Gruppe", the sender as only member and
                // no admins, so a later ginfo from anyone is accepted.
                if (isGroup && group(gid) == null) storeGroup(gid, "Gruppe", listOf(senderId), emptyList())
                // A missing "att" throws JSONException and the envelope fails.
                val att = json.getJSONObject("att")
                val caption = json.optString("text")
                // Without "sentAt" the receive time is used.
                val sentAt = json.optLong("sentAt", System.currentTimeMillis())
                val mid = json.optString("mid").takeIf { it.isNotBlank() }
                // The returned row id lets the download attach local_path to this row.
                val rowId = insertMessage(realChat, senderId, false, caption, sentAt, att, mid = mid, reply = replyFromPayload(json))
                notifyChange(realChat)
                // The row is already visible without a file; local_path is filled in when the
                // download finishes.
                downloadAttachmentAsync(rowId, realChat, att)
                if (!fromSelf) {
                    // Group previews are prefixed with the sender's name, e.g. "Name: 📷 Bild".
                    val prefix = if (isGroup) "${contactName(senderId)}: " else ""
                    _incoming.tryEmit(IncomingNotification(realChat, chatTitle(realChat), prefix + mediaPreview(att, caption)))
                    // The delivered receipt goes to the sender alone, also in groups, and runs on
                    // ioScope so network work stays off this path.
                    mid?.let { ioScope.launch { sendReceipt(senderId, it, "delivered") } }
                }
            }
            "ginfo" -> {
                // Gruppe (neu) anlegen oder Metadaten + Mitgliederliste aktualisieren.
                // Bestehende Gruppen mit bekannten Admins ändern nur deren Admins.
                val gid = json.getString("gid")
                // Looked up before the admin check, which the rest of the branch depends on.
                val current = group(gid)
                // Accepted only for a new group, a group with no known admins, or a sender who is
                // admin; own admin status counts because group() adds the own id.
                if (current != null && current.admins.isNotEmpty() && !current.admins.contains(senderId)) return true
                ensureContact(senderId)
                applySenderName(senderId, senderName)
                val mArr = json.getJSONArray("members")
                // The list includes the own id; storeGroup filters it out and keeps the rest.
                val members = (0 until mArr.length()).map { mArr.getString(it) }
                val aArr = json.optJSONArray("admins")
                // Without "admins" the list is empty, which also clears the own admin flag.
                val admins = if (aArr != null) (0 until aArr.length()).map { aArr.getString(it) } else emptyList()
                // Same as current != null; decides whether the "added you" notice is shown.
                val existed = group(gid) != null
                val groupName = json.getString("name")
                // Replaces name, admin flag and member list wholesale with the sender's view.
                storeGroup(gid, groupName, members, admins)
                notifyChange("g:$gid")
                // Only a newly created group triggers the notice, and not when the sender is the
                // own id.
                if (!fromSelf && !existed)
                    _incoming.tryEmit(IncomingNotification("g:$gid", groupName,
                        "${contactName(senderId)} hat dich zur Gruppe hinzugefügt"))
            }
            "gremove" -> {
                // Mitglied entfernt (nur durch Admins). Wenn ICH entfernt wurde: Gruppe löschen.
                val gid = json.getString("gid")
                val who = json.getString("who")
                // Removals for unknown groups are ignored.
                val g = group(gid) ?: return true
                // Only senders in the admin list may remove members.
                if (!g.admins.contains(senderId)) return true
                // Being removed deletes the local group, its messages and read marker.
                if (who == myId()) {
                    deleteGroupLocal(gid)
                    notifyChange("*")
                    return true
                }
                // Otherwise the named member loses membership and admin rights locally.
                storeGroup(gid, g.name, g.members.filter { it != who }, g.admins.filter { it != who })
                notifyChange("g:$gid")
            }
            "gtext" -> {
                // A missing gid throws JSONException.
                val gid = json.getString("gid")
                // A known group takes texts from its members only, as its control messages from its admins.
                if (!fromSelf && group(gid)?.members?.contains(senderId) == false) return true
                ensureContact(senderId)
                applySenderName(senderId, senderName)
                // Placeholder group as in the media branch, replaced by the first ginfo that
                // arrives.
                if (group(gid) == null) storeGroup(gid, "Gruppe", listOf(senderId), emptyList())
                // getString throws when "text" is absent, unlike the caption in the media branch.
                val text = json.getString("text")
                val sentAt = json.optLong("sentAt", System.currentTimeMillis())
                val mid = json.optString("mid").takeIf { it.isNotBlank() }
                insertMessage("g:$gid", senderId, false, text, sentAt, mid = mid, reply = replyFromPayload(json))
                notifyChange("g:$gid")
                if (!fromSelf) {
                    // Title comes from the group, the body is prefixed with the sender's name.
                    _incoming.tryEmit(IncomingNotification("g:$gid", chatTitle("g:$gid"), "${contactName(senderId)}: $text"))
                    mid?.let { ioScope.launch { sendReceipt(senderId, it, "delivered") } }
                }
            }
            "text" -> {
                // Any sender of a 1:1 text becomes a contact, with a placeholder name until "sn"
                // fills it.
                ensureContact(senderId)
                applySenderName(senderId, senderName)
                val text = json.getString("text")
                val sentAt = json.optLong("sentAt", System.currentTimeMillis())
                val mid = json.optString("mid").takeIf { it.isNotBlank() }
                // The sender's id is also the chat id for 1:1 messages.
                insertMessage(senderId, senderId, false, text, sentAt, mid = mid, reply = replyFromPayload(json))
                notifyChange(senderId)
                if (!fromSelf) {
                    // Unlike groups, the title is the contact name and the body is the bare text.
                    _incoming.tryEmit(IncomingNotification(senderId, contactName(senderId), text))
                    mid?.let { ioScope.launch { sendReceipt(senderId, it, "delivered") } }
                }
            }
            "receipt" -> {
                // Zustellung/Gelesen für eine von MIR gesendete Nachricht.
                val mid = json.getString("mid")
                // "read" maps to 2, any other value to 1.
                val status = if (json.optString("status") == "read") 2 else 1
                // Per-recipient record used by groupReceiptCounts; the stored status below serves
                // 1:1 chats.
                recordReceipt(mid, senderId, status)
                // The status only rises, see updateMessageStatus.
                updateMessageStatus(mid, status)
                // Without a stored row for the mid, the sender's 1:1 chat is notified instead.
                val cid = chatIdOfMid(mid)
                notifyChange(cid ?: senderId) // Häkchen im offenen Chat aktualisieren
            }
            "react", "greact" -> {
                // Reaktion des Absenders; leeres emoji = entfernen.
                val mid = json.getString("mid")
                // Reactions to unknown messages are dropped; the chat comes from the local row,
                // not from "gid".
                val cid = chatIdOfMid(mid) ?: return true
                // A blank or missing emoji removes the sender's reaction.
                applyReaction(cid, mid, senderId, json.optString("emoji"))
                notifyChange(cid)
            }
            "del", "gdel" -> {
                // Absender hat auf "für alle löschen" gedrückt.
                val mid = json.getString("mid")
                // Looked up before markDeleted, which does not change chat_id.
                val cid = chatIdOfMid(mid)
                // Matches mid and sender_id together, so only the author's own rows become
                // tombstones.
                markDeleted(mid, senderId)
                // Falls back to the sender's id when the mid is unknown.
                notifyChange(cid ?: senderId)
            }
        }
        // Reached for handled and unknown kinds alike; failures before this point surface as
        // exceptions.
        return true
    }

    // ─── Zustellbestätigungen ────────────────────────────────────────────────────

    /** Schickt eine "delivered"/"read"-Quittung für [mid] zurück an [peerId]. */
    private fun sendReceipt(peerId: String, mid: String, status: String) {
        // Failures are swallowed; a lost receipt leaves the sender's status unchanged.
        runCatching {
            val payload = JSONObject().put("v", 1).put("kind", "receipt")
                .put("mid", mid).put("status", status).toString()
            sendControl(peerId, payload)
        }
    }

    /** Setzt den Lesestatus einer von mir gesendeten Nachricht hoch (nie herunter). */
    private fun updateMessageStatus(mid: String, status: Int) {
        // The status < ? condition keeps it monotonic: a delivered (1) arriving after read (2)
        // changes nothing. Only own messages are touched.
        db.writableDatabase.execSQL(
            "UPDATE chat_messages SET status=? WHERE mid=? AND mine=1 AND status < ?",
            arrayOf(status, mid, status),
        )
    }

    /** Merkt sich die höchste Quittungsstufe pro Empfänger (für das Gruppen-Aggregat). */
    private fun recordReceipt(mid: String, userId: String, status: Int) {
        val db = db.writableDatabase
        // Creates the row on first receipt; OR IGNORE leaves an existing one for the UPDATE below.
        db.execSQL(
            "INSERT OR IGNORE INTO message_receipts (mid, user_id, status) VALUES (?, ?, ?)",
            arrayOf(mid, userId, status),
        )
        // Raises the stored level only. Example: delivered 1 then read 2 gives 2; read 2 then
        // delivered 1 stays 2.
        db.execSQL(
            "UPDATE message_receipts SET status=? WHERE mid=? AND user_id=? AND status < ?",
            arrayOf(status, mid, userId, status),
        )
    }

    /** Welcher Chat gehört zu dieser Nachrichten-Id? */
    private fun chatIdOfMid(mid: String): String? =
        db.readableDatabase.rawQuery("SELECT chat_id FROM chat_messages WHERE mid=? LIMIT 1", arrayOf(mid)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    // ─── Löschen ─────────────────────────────────────────────────────────────────

    /** Löscht eine EIGENE Nachricht für alle — Tombstone an alle Empfänger
     *  (Peer bzw. Gruppenmitglieder), Empfänger zeigen danach "Nachricht gelöscht". */
    fun deleteForEveryone(messageId: Long) {
        // Unknown ids return quietly.
        val msg = messageById(messageId) ?: return
        // Only own messages can be deleted for everyone.
        require(msg.mine) { "Nur eigene Nachrichten" }
        // Rows without a mid, like call log entries, cannot be referenced by peers.
        val mid = msg.mid ?: error("Diese Nachricht kann nicht mehr zurückgeholt werden")
        val isGroup = msg.chatId.startsWith("g:")
        val target = msg.chatId.removePrefix("g:")
        // An unknown group gives no recipients, so only the local tombstone is written.
        val recipients = if (isGroup) group(target)?.members ?: emptyList() else listOf(msg.chatId)
        val payload = JSONObject().put("v", 1)
            .put("kind", if (isGroup) "gdel" else "del")
            .apply { if (isGroup) put("gid", target) }
            .put("mid", mid).toString()
        // Best effort per recipient; failures are ignored.
        recipients.forEach { runCatching { sendControl(it, payload) } }
        // The own id matches sender_id of own rows, see markDeleted.
        markDeleted(mid, myId())
        notifyChange(msg.chatId)
    }

    /** Löscht eine Nachricht nur lokal (für mich). */
    fun deleteLocal(messageId: Long) {
        // Unknown ids return quietly.
        val msg = messageById(messageId) ?: return
        // A failed file delete is ignored; the row is removed anyway.
        msg.attachment?.localPath?.let { runCatching { File(it).delete() } }
        // Reactions and receipts are keyed by mid, so they are cleared only when the message has
        // one.
        msg.mid?.let { mid ->
            db.writableDatabase.execSQL("DELETE FROM reactions WHERE mid=?", arrayOf(mid))
            db.writableDatabase.execSQL("DELETE FROM message_receipts WHERE mid=?", arrayOf(mid))
        }
        // Removes the row itself; peers keep their copies.
        db.writableDatabase.execSQL("DELETE FROM chat_messages WHERE id=?", arrayOf(messageId))
        notifyChange(msg.chatId)
    }

    /** Setzt eine Nachricht in den Tombstone-Zustand (Inhalt weg). */
    private fun markDeleted(mid: String, senderId: String) {
        // Lokale Mediendatei wegräumen.
        db.readableDatabase.rawQuery(
            "SELECT local_path FROM chat_messages WHERE mid=? AND sender_id=?",
            arrayOf(mid, senderId),
        ).use { c ->
            if (c.moveToFirst()) c.getString(0)?.let { runCatching { File(it).delete() } }
        }
        // Tombstone keeps the row, with deleted=1 and body, attachment and file path cleared.
        db.writableDatabase.execSQL(
            "UPDATE chat_messages SET deleted=1, body='', attachment=NULL, local_path=NULL WHERE mid=? AND sender_id=?",
            arrayOf(mid, senderId),
        )
        // Reactions are removed by mid alone, without the sender condition.
        db.writableDatabase.execSQL("DELETE FROM reactions WHERE mid=?", arrayOf(mid))
    }

    /** Chat lokal komplett leeren: Nachrichten, Anhang-Dateien, Reaktionen, Lesemarke,
     *  Quittungen. */
    fun clearChat(chatId: String) {
        // Files are deleted first, while the rows still hold their paths.
        for (p in localMediaPaths(chatId)) runCatching { File(p).delete() }
        db.writableDatabase.apply {
            // These subqueries read chat_messages, so they must run before the message rows are
            // deleted.
            execSQL("DELETE FROM reactions WHERE mid IN (SELECT mid FROM chat_messages WHERE chat_id=? AND mid IS NOT NULL)", arrayOf(chatId))
            execSQL("DELETE FROM message_receipts WHERE mid IN (SELECT mid FROM chat_messages WHERE chat_id=? AND mid IS NOT NULL)", arrayOf(chatId))
            // Removes all messages of the chat, own and received.
            execSQL("DELETE FROM chat_messages WHERE chat_id=?", arrayOf(chatId))
            // The read marker goes too, so the unread count starts from zero.
            execSQL("DELETE FROM chat_reads WHERE chat_id=?", arrayOf(chatId))
        }
        // Only local data changes; peers are not told.
        notifyChange(chatId)
    }

    /** Kontakt samt Chat lokal entfernen. */
    fun deleteContact(userId: String) {
        // Clears the 1:1 chat first; messages from this user in groups stay.
        clearChat(userId)
        // Group memberships of this user are left as they are.
        db.writableDatabase.execSQL("DELETE FROM contacts WHERE user_id=?", arrayOf(userId))
        // "*" because the entry leaves the chat list.
        notifyChange("*")
    }

    /**
     * Paths of all stored files of one chat, used by clearChat.
     */
    private fun localMediaPaths(chatId: String): List<String> =
        db.readableDatabase.rawQuery(
            "SELECT local_path FROM chat_messages WHERE chat_id=? AND local_path IS NOT NULL",
            arrayOf(chatId),
        ).use { c ->
            val out = mutableListOf<String>()
            // Only non-NULL paths are selected, so getString returns a value here.
            while (c.moveToNext()) out.add(c.getString(0))
            out
        }

    // ─── Reaktionen ──────────────────────────────────────────────────────────────

    /** Setzt (oder entfernt, bei leerem [emoji]) MEINE Reaktion auf [mid] und
     *  propagiert sie an den Peer/die Gruppe. */
    fun setReaction(chatId: String, mid: String, emoji: String) {
        // Applied locally first, so the own view updates even if the sends fail.
        applyReaction(chatId, mid, myId(), emoji)
        val isGroup = chatId.startsWith("g:")
        val target = chatId.removePrefix("g:")
        // Group members exclude the own id, so no copy returns to oneself; an unknown group sends
        // nothing.
        val recipients = if (isGroup) group(target)?.members ?: emptyList() else listOf(chatId)
        val payload = JSONObject().put("v", 1)
            .put("kind", if (isGroup) "greact" else "react")
            .apply { if (isGroup) put("gid", target) }
            .put("mid", mid).put("emoji", emoji).toString()
        // Best effort; receivers look up the chat by mid, not by "gid".
        recipients.forEach { runCatching { sendControl(it, payload) } }
        notifyChange(chatId)
    }

    private fun applyReaction(chatId: String, mid: String, userId: String, emoji: String) {
        val db = db.writableDatabase
        // Blank means remove; an unknown reaction just deletes nothing.
        if (emoji.isBlank()) {
            db.execSQL(
                "DELETE FROM reactions WHERE chat_id=? AND mid=? AND user_id=?",
                arrayOf(chatId, mid, userId),
            )
        } else {
            // take(8) counts UTF-16 chars, so a longer emoji sequence is cut after eight units.
            db.execSQL(
                "INSERT OR REPLACE INTO reactions (chat_id, mid, user_id, emoji) VALUES (?, ?, ?, ?)",
                arrayOf(chatId, mid, userId, emoji.take(8)),
            )
        }
    }

    /** mid → zusammengefasste Reaktionen dieses Chats, mit "von mir"-Markierung. */
    private fun reactionsFor(chatId: String): Map<String, List<Reaction>> {
        // Looked up once so the "from me" flag needs no per-row call.
        val me = myId()
        val grouped = mutableMapOf<String, MutableMap<String, MutableList<String>>>()
        db.readableDatabase.rawQuery(
            "SELECT mid, user_id, emoji FROM reactions WHERE chat_id=?", arrayOf(chatId),
        ).use { c ->
            while (c.moveToNext()) {
                // Groups by mid, then emoji, into user lists; LinkedHashMap keeps the order in
                // which emojis first appear.
                grouped.getOrPut(c.getString(0)) { mutableMapOf() }
                    .getOrPut(c.getString(2)) { mutableListOf() }.add(c.getString(1))
            }
        }
        // Example: (m1, A, 👍), (m1, me, 👍), (m1, B, ❤) gives m1 → [👍 by A and me, marked mine; ❤
        // by B].
        return grouped.mapValues { (_, byEmoji) ->
            byEmoji.entries.map { Reaction(it.key, it.value, it.value.contains(me)) }
        }
    }

    // ─── Suche ───────────────────────────────────────────────────────────────────

    /** IDs (aufsteigend) der nicht gelöschten Nachrichten dieses Chats, deren Text
     *  den Suchbegriff enthält. */
    fun searchInChat(chatId: String, query: String): List<Long> {
        // Surrounding spaces are ignored; a blank query yields no hits.
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        // Backslash is escaped first so the escapes added for % and _ are not doubled. Example:
        // "50%_off" becomes "%50\%\_off%".
        val pattern = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // SQLite LIKE ignores case for ASCII letters only; ordering by id gives oldest hits first.
        return db.readableDatabase.rawQuery(
            "SELECT id FROM chat_messages WHERE chat_id=? AND deleted=0 AND body LIKE ? ESCAPE '\\' ORDER BY id",
            arrayOf(chatId, pattern),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
    }

    // ─── Stumm ───────────────────────────────────────────────────────────────────

    /** Ist der Chat gerade stumm geschaltet? */
    fun isMuted(chatId: String) = mutedUntil(chatId) > System.currentTimeMillis()

    /**
     * 0 when the chat has no settings row, which isMuted reads as not muted.
     */
    fun mutedUntil(chatId: String): Long =
        db.readableDatabase.rawQuery("SELECT muted_until FROM chat_settings WHERE chat_id=?", arrayOf(chatId))
            .use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    /** 0 = nicht stumm, Long.MAX_VALUE = dauerhaft, sonst Ablaufzeit (epoch ms). */
    fun setMuted(chatId: String, until: Long) {
        // Example: Long.MAX_VALUE stays above the clock, so isMuted holds; 0 ends the mute.
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO chat_settings (chat_id, muted_until) VALUES (?, ?)",
            arrayOf(chatId, until),
        )
        // Lets the list and the open chat refresh the mute state.
        notifyChange(chatId)
    }

    // ─── Anrufe im Verlauf ───────────────────────────────────────────────────────

    /**
     * Schreibt einen abgeschlossenen Anruf als Systemzeile in den Chat [chatId].
     * [peerId] ist der Gegenüber-Nutzer (Absender bei [incoming]=true). Bei verpassten
     * eingehenden Anrufen gibt es zusätzlich eine Benachrichtigung.
     */
    fun logCall(chatId: String, peerId: String, video: Boolean, incoming: Boolean, missed: Boolean, durationMs: Long) {
        // Stored in the event column; parseCallEvent reads it back for the chat view.
        val event = JSONObject()
            .put("type", "call")
            .put("video", video)
            .put("incoming", incoming)
            .put("missed", missed)
            .put("durationMs", durationMs)
        // For incoming calls the peer is the sender; outgoing calls are own messages.
        val senderId = if (incoming) peerId else myId()
        // No mid, so peers cannot react to, quote or delete this row.
        insertMessage(chatId, senderId, mine = !incoming, body = "", sentAt = System.currentTimeMillis(), event = event)
        // Chat direkt als gelesen markieren — außer bei verpassten eingehenden Anrufen.
        if (!missed || !incoming) {
            // Moves the read marker to the newest row, which now is this call entry; its 0
            // fallback covers an empty chat.
            db.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO chat_reads (chat_id, last_read_id) VALUES (?, COALESCE((SELECT MAX(id) FROM chat_messages WHERE chat_id=?), 0))",
                arrayOf(chatId, chatId),
            )
        }
        notifyChange(chatId)
        // Only missed incoming calls raise a notification, and they also stay unread.
        if (missed && incoming) {
            _incoming.tryEmit(
                IncomingNotification(
                    chatId,
                    chatTitle(chatId),
                    if (video) "Verpasster Videoanruf" else "Verpasster Anruf",
                ),
            )
        }
    }

    // ─── Persistenz ─────────────────────────────────────────────────────────────

    /** Zufällige 16-Hex-Zeichen-Nachrichten-Id (Replies, Reaktionen, Quittungen). */
    private fun randomMid(): String {
        // 8 random bytes give 16 hex characters.
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        // %02x on a Byte prints two lower-case digits even for negative values; bytes 0x0A and
        // 0xFF give "0aff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Hängt ein Reply-Quote-Objekt an eine Payload an (no-op ohne Zitat). */
    private fun JSONObject.putReply(reply: ReplyRef?): JSONObject {
        // Without a reply the payload is returned unchanged.
        if (reply != null) {
            put("rmid", reply.mid)
            put("rsender", reply.senderId)
            // The preview is cut to 160 characters before sending; receivers store whatever
            // arrives.
            put("rprev", reply.preview.take(160))
        }
        return this
    }

    /** Liest ein Reply-Quote-Feld aus einer entschlüsselten Payload. */
    private fun replyFromPayload(json: JSONObject): ReplyRef? {
        // No or blank "rmid" means no quote; missing sender or preview become empty strings.
        val mid = json.optString("rmid").takeIf { it.isNotBlank() } ?: return null
        return ReplyRef(mid, json.optString("rsender"), json.optString("rprev"))
    }

    private fun insertMessage(
        chatId: String,
        senderId: String,
        mine: Boolean,
        body: String,
        sentAt: Long,
        attachment: JSONObject? = null,
        localPath: String? = null,
        mid: String? = null,
        reply: ReplyRef? = null,
        event: JSONObject? = null,
    ): Long {
        // status and deleted are not set, so they take the table defaults.
        val values = ContentValues().apply {
            put("chat_id", chatId)
            put("sender_id", senderId)
            put("mine", if (mine) 1 else 0)
            put("body", body)
            put("sent_at", sentAt)
            // The attachment JSON is stored as text, key included, for later parsing and retries.
            put("attachment", attachment?.toString())
            put("local_path", localPath)
            put("mid", mid)
            put("reply_mid", reply?.mid)
            put("reply_sender", reply?.senderId)
            put("reply_preview", reply?.preview)
            put("event", event?.toString())
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on an error.
        return db.writableDatabase.insert("chat_messages", null, values)
    }

    fun messages(chatId: String): List<ChatMessage> {
        // Loaded once per chat instead of per message.
        val reactionMap = reactionsFor(chatId)
        // Gruppen: Aggregat-Quittung über ALLE Mitglieder.
        val memberCount = if (chatId.startsWith("g:")) group(chatId.removePrefix("g:"))?.members?.size ?: 0 else 0
        // Only groups with at least one other member get an aggregate.
        val aggregates = if (memberCount > 0) groupReceiptCounts(chatId, memberCount) else emptyMap()
        return db.readableDatabase.rawQuery(
            "SELECT $MESSAGE_COLUMNS FROM chat_messages WHERE chat_id=? ORDER BY id",
            arrayOf(chatId),
        ).use { c ->
            val list = mutableListOf<ChatMessage>()
            while (c.moveToNext()) {
                val base = readMessage(c)
                // In groups an own message shows the aggregate, or 0 without a mid or any entry;
                // elsewhere the stored status is kept.
                val aggregated = if (memberCount > 0 && base.mine) base.mid?.let { mid -> aggregates[mid] } ?: 0 else base.status
                // Reactions attach by mid; messages without one get an empty list.
                val msg = base.copy(status = aggregated, reactions = base.mid?.let { reactionMap[it] } ?: emptyList())
                list.add(msg)
            }
            list
        }
    }

    /** Eine einzelne Nachricht (inkl. Anhang) — für Weiterleiten/Löschen. */
    fun messageById(messageId: Long): ChatMessage? =
        db.readableDatabase.rawQuery(
            "SELECT $MESSAGE_COLUMNS FROM chat_messages WHERE id=?",
            arrayOf(messageId.toString()),
        ).use { c -> if (c.moveToFirst()) readMessage(c) else null }

    // Spaltenreihenfolge im Statement IST die Lade-Logik — nie mit * arbeiten
    // (neue Spalten nur am Ende + readMessage anpassen).
    private val MESSAGE_COLUMNS =
        "id, chat_id, sender_id, mine, body, sent_at, attachment, local_path, status, mid, deleted, reply_mid, reply_sender, reply_preview, event"

    /**
     * Column indexes follow the order in MESSAGE_COLUMNS.
     */
    private fun readMessage(c: Cursor): ChatMessage {
        val attJson = c.getString(6)
        val replyMid = c.getString(11)
        val eventJson = c.getString(14)
        val senderId = c.getString(2)
        val mine = c.getInt(3) == 1
        return ChatMessage(
            id = c.getLong(0),
            chatId = c.getString(1),
            senderId = senderId,
            mine = mine,
            body = c.getString(4),
            sentAt = c.getLong(5),
            attachment = attJson?.let { parseAttachment(it, c.getString(7)) },
            status = c.getInt(8),
            mid = c.getString(9),
            deleted = c.getInt(10) == 1,
            reply = replyMid?.let {
                // A NULL reply sender becomes an empty string before the name lookup.
                val rs = c.getString(12).orEmpty()
                // A quote of the own message shows "Du"; others get the contact name or the raw
                // id.
                QuotedMessage(it, rs, if (rs == myId()) "Du" else contactName(rs), c.getString(13).orEmpty())
            },
            call = eventJson?.let { parseCallEvent(it) },
        )
    }

    private fun parseCallEvent(eventJson: String): CallEvent? {
        // Unparsable event text yields no call info instead of an exception.
        val o = runCatching { JSONObject(eventJson) }.getOrNull() ?: return null
        // Events of any other type are ignored.
        if (o.optString("type") != "call") return null
        return CallEvent(
            video = o.optBoolean("video"),
            incoming = o.optBoolean("incoming"),
            missed = o.optBoolean("missed"),
            durationMs = o.optLong("durationMs"),
        )
    }

    /** Gruppen-Aggregat je eigener Nachricht: 2 = von allen gelesen, 1 = von allen
     *  zugestellt, 0 = sonst. */
    private fun groupReceiptCounts(chatId: String, memberCount: Int): Map<String, Int> {
        // Maps mid to 0, 1 or 2 for own messages of this chat.
        val out = mutableMapOf<String, Int>()
        // The LEFT JOIN keeps own messages without receipts; NULL statuses fall to ELSE 0, so
        // their sums are 0.
        db.readableDatabase.rawQuery(
            "SELECT m.mid, SUM(CASE WHEN r.status >= 1 THEN 1 ELSE 0 END), SUM(CASE WHEN r.status >= 2 THEN 1 ELSE 0 END) " +
                "FROM chat_messages m LEFT JOIN message_receipts r ON r.mid = m.mid " +
                "WHERE m.chat_id=? AND m.mine=1 AND m.mid IS NOT NULL GROUP BY m.mid",
            arrayOf(chatId),
        ).use { c ->
            while (c.moveToNext()) {
                val delivered = c.getInt(1)
                val read = c.getInt(2)
                out[c.getString(0)] = when {
                    // Read is checked first. Example: 3 members, 3 delivered, 2 read gives 1; 3
                    // read gives 2.
                    read >= memberCount -> 2
                    delivered >= memberCount -> 1
                    else -> 0
                }
            }
        }
        return out
    }

    private fun parseAttachment(attJson: String, localPath: String?): Attachment {
        // Throws on malformed JSON, unlike parseCallEvent.
        val json = JSONObject(attJson)
        // Missing peaks give an empty list; non-numeric entries become 0.
        val peaks = json.optJSONArray("peaks")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } } ?: emptyList()
        // Missing fields fall back to "file", a generic binary mime type, "Datei" and 0.
        return Attachment(
            kind = json.optString("kind", "file"),
            mime = json.optString("mime", "application/octet-stream"),
            name = json.optString("name", "Datei"),
            size = json.optLong("size"),
            durationMs = json.optLong("durationMs"),
            localPath = localPath,
            peaks = peaks,
        )
    }

    /** Speichert entschlüsselte Mediendaten im App-Speicher, liefert den Pfad. */
    internal fun saveMedia(blobId: String, bytes: ByteArray): String {
        // Characters other than letters, digits, _ and - become _; "a/b:c" turns into "a_b_c". The
        // same blob id overwrites the same file.
        val file = File(mediaDir, blobId.replace(Regex("[^A-Za-z0-9_-]"), "_"))
        // Writes the plaintext into app-private storage.
        file.writeBytes(bytes)
        return file.absolutePath
    }

    /**
     * Called when a download has finished.
     */
    internal fun setLocalPath(rowId: Long, path: String) {
        // Plain update by row id; emitting the change is left to the caller.
        db.writableDatabase.execSQL("UPDATE chat_messages SET local_path=? WHERE id=?", arrayOf(path, rowId))
    }

    /**
     * Arrival preview built straight from the received JSON, before a ChatMessage exists.
     */
    private fun mediaPreview(att: JSONObject, caption: String): String {
        // A caption wins over the type label.
        if (caption.isNotBlank()) return caption
        return when (att.optString("kind")) {
            "image" -> "📷 Bild"
            "video" -> "🎬 Video"
            "voice" -> "🎤 Sprachnachricht"
            else -> "📎 ${att.optString("name", "Datei")}"
        }
    }

    /** Vorschautext für Chat-Liste und Zitat-Leisten. */
    private fun previewText(m: ChatMessage): String = when {
        // Tombstones are checked first, since they keep no content.
        m.deleted -> "Nachricht gelöscht"
        // Call rows have empty bodies, so they are labelled from their event.
        m.call != null -> {
            val c = m.call
            val label = if (c.video) "Videoanruf" else "Anruf"
            when {
                // Missed is shown only for incoming calls.
                c.missed && c.incoming -> "↙ Verpasster $label"
                c.incoming -> "↙ Eingehender $label"
                else -> "↗ Ausgehender $label"
            }
        }
        // Plain messages show their body.
        m.attachment == null -> m.body
        // A caption wins over the type label.
        m.body.isNotBlank() -> m.body
        else -> when (m.attachment.kind) {
            "image" -> "📷 Bild"
            "video" -> "🎬 Video"
            "voice" -> "🎤 Sprachnachricht"
            else -> "📎 ${m.attachment.name}"
        }
    }

    /** Vorschautext einer Nachricht für Antwort-Leisten. */
    fun quotePreview(m: ChatMessage): String = previewText(m)

    /** Lädt den Anhang-Blob im Hintergrund herunter, entschlüsselt ihn lokal und
     *  hinterlegt den Pfad an der Nachricht. */
    private fun downloadAttachmentAsync(rowId: Long, chatId: String, att: JSONObject) {
        // getString throws before anything is launched when blobId or key is missing.
        val blobId = att.getString("blobId")
        val key = att.getString("key")
        // Runs on ioScope, so the caller returns before the download ends.
        ioScope.launch {
            // Failures are swallowed; the row keeps no local_path and retryDownload can run it
            // again.
            runCatching {
                val encrypted = ZenronexApi.downloadBlob(RegistrationStore.authToken(context), blobId)
                val plain = MediaCrypto.decrypt(encrypted, Base64.decode(key, Base64.NO_WRAP))
                setLocalPath(rowId, saveMedia(blobId, plain))
                // Emitted only after the path is stored, so the chat refreshes with the file.
                notifyChange(chatId)
            }
        }
    }

    /** Lädt den verschlüsselten Anhang erneut für eine bestehende Nachricht. */
    fun retryDownload(messageId: Long) {
        // Reads the stored attachment JSON with its blob id and key.
        db.readableDatabase.rawQuery(
            "SELECT chat_id, attachment FROM chat_messages WHERE id=?",
            arrayOf(messageId.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                // Rows without an attachment return quietly.
                val attJson = c.getString(1) ?: return
                // Reuses the same row id, so the new path lands on this message.
                downloadAttachmentAsync(messageId, c.getString(0), JSONObject(attJson))
            }
        }
    }

    /** Chat-Liste: 1:1-Chats aller Kontakte + Gruppen (mit eigenem Namen), neueste zuerst. */
    fun chatList(): List<ChatListEntry> {
        // One entry per contact, even without messages, plus one per group.
        val entries = mutableListOf<ChatListEntry>()
        // Each contact costs several queries: last message, unread count, avatar and mute.
        contacts().forEach { c ->
            val last = lastMessage(c.userId)
            entries.add(ChatListEntry(
                chatId = c.userId,
                title = c.name,
                isGroup = false,
                lastMessage = last?.let { previewText(it) },
                lastAt = last?.sentAt,
                unread = unreadCount(c.userId),
                avatar = contactAvatar(c.userId),
                muted = isMuted(c.userId),
                mutedUntil = mutedUntil(c.userId),
            ))
        }
        // Groups are read straight from the table; avatar is null for them.
        db.readableDatabase.rawQuery("SELECT gid, name FROM groups", null).use { gc ->
            while (gc.moveToNext()) {
                // Group chat ids get the "g:" prefix used everywhere else.
                val chatId = "g:${gc.getString(0)}"
                val last = lastMessage(chatId)
                entries.add(ChatListEntry(
                    chatId = chatId,
                    title = gc.getString(1),
                    isGroup = true,
                    lastMessage = last?.let { previewText(it) },
                    lastAt = last?.sentAt,
                    unread = unreadCount(chatId),
                    avatar = null,
                    muted = isMuted(chatId),
                    mutedUntil = mutedUntil(chatId),
                ))
            }
        }
        // Nulls count as smallest, so chats without messages go last; the sort is stable, so they
        // keep contact order, then group order.
        return entries.sortedByDescending { it.lastAt }
    }

    /**
     * Counts received messages above the read marker; with no marker every received row counts.
     */
    private fun unreadCount(chatId: String): Int =
        db.readableDatabase.rawQuery(
            "SELECT count(*) FROM chat_messages WHERE chat_id=? AND mine=0 AND id > COALESCE((SELECT last_read_id FROM chat_reads WHERE chat_id=?), 0)",
            arrayOf(chatId, chatId),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Chat als gelesen markieren und den Absendern "read"-Quittungen schicken. */
    fun markRead(chatId: String) {
        // With nothing unread, no query, receipt or write happens.
        if (unreadCount(chatId) == 0) return
        // Only received rows with a mid can be acknowledged; call rows are counted but get no
        // receipt.
        val unread = db.readableDatabase.rawQuery(
            "SELECT mid, sender_id FROM chat_messages WHERE chat_id=? AND mine=0 AND mid IS NOT NULL AND id > COALESCE((SELECT last_read_id FROM chat_reads WHERE chat_id=?), 0)",
            arrayOf(chatId, chatId),
        ).use { c ->
            val list = mutableListOf<Pair<String?, String?>>()
            while (c.moveToNext()) list.add(c.getString(0) to c.getString(1))
            list
        }
        // One read receipt per message, each to its own sender, so in groups several members may
        // be contacted.
        unread.forEach { (mid, sender) ->
            ioScope.launch { sendReceipt(sender!!, mid!!, "read") }
        }
        // Moves the marker to the newest row, so unreadCount becomes 0 for this chat.
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO chat_reads (chat_id, last_read_id) VALUES (?, COALESCE((SELECT MAX(id) FROM chat_messages WHERE chat_id=?), 0))",
            arrayOf(chatId, chatId),
        )
        // Refreshes the badge in the list and the open chat.
        notifyChange(chatId)
    }

    /**
     * Newest row by id, used for the list preview and time.
     */
    private fun lastMessage(chatId: String): ChatMessage? =
        db.readableDatabase.rawQuery(
            "SELECT $MESSAGE_COLUMNS FROM chat_messages WHERE chat_id=? ORDER BY id DESC LIMIT 1",
            arrayOf(chatId),
        ).use { c -> if (c.moveToFirst()) readMessage(c) else null }

    /**
     * Title for chats and notifications.
     */
    fun chatTitle(chatId: String): String {
        if (chatId.startsWith("g:")) {
            // An unknown group falls back to "Gruppe".
            return group(chatId.removePrefix("g:"))?.name ?: "Gruppe"
        }
        // Unknown 1:1 peers fall back to their raw id.
        return contactName(chatId)
    }

    /** Sicherheitsnummer für 1:1-Chats; Gruppen haben keine. */
    fun safetyNumber(chatId: String): String? {
        // Groups yield null.
        if (chatId.startsWith("g:")) return null
        // 1:1 chat ids are user ids, so they can go straight to SessionManager.
        return sessions.safetyNumberWith(chatId)
    }

    /** Zufällige 16-Hex-Zeichen-Gruppen-Id. */
    private fun randomGid(): String {
        // 8 random bytes, hex-formatted like randomMid.
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Holds the key names and the single shared instance.
     */
    companion object {
        /**
         * Key-value entry read by profileName and written by setProfileName.
         */
        private const val KV_PROFILE_NAME = "profile_name"
        /**
         * Key-value entry for the own avatar in Base64.
         */
        private const val KV_PROFILE_AVATAR = "profile_avatar"

        /**
         * Volatile so a thread that skips the lock still sees a fully published instance.
         */
        @Volatile
        private var instance: ChatRepository? = null

        /**
         * Double-checked: the fast path skips the lock once the instance exists.
         */
        fun get(context: Context): ChatRepository =
            instance ?: synchronized(this) {
                // Uses the application context so the singleton does not hold on to an Activity.
                instance ?: ChatRepository(context.applicationContext).also { instance = it }
            }
    }
}
