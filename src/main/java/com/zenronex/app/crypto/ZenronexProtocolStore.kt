/*
 * Keeps the libsignal protocol state in SQLite. The identity key pair and registration id come
 * from a key-value table. Peer identities, sessions and the three prekey kinds each sit in their
 * own table as serialized record blobs. Each store call uses INSERT OR REPLACE, so a second store
 * under the same key overwrites the first, and each load rebuilds the library record from the
 * blob. Sender keys are held in a map instead, so they last only as long as this object. Both
 * local values must be present in the key-value table before anything reads them, or those getters
 * throw.
 */
package com.zenronex.app.crypto

import android.content.Context
import android.util.Base64
import com.zenronex.app.data.ZenronexDb
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.KyberPreKeyStore
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * SignalProtocolStore mit SQLite-Persistenz. Sessions, Schlüssel und
 * Identitäten überleben Neustart; Sender-Keys liegen nur im Speicher.
 */
class ZenronexProtocolStore(context: Context) : SignalProtocolStore, KyberPreKeyStore {

    private val db = ZenronexDb.get(context)
    /**
     * Keyed by the string from senderKeyId, so there is one record per sender, device and
     * distribution id, and storing the same combination again replaces the earlier record.
     */
    private val senderKeys = HashMap<String, SenderKeyRecord>() // nur im Speicher

    companion object {
        // The identity entry holds the serialized key pair as Base64 text, and the registration id
        // entry holds a decimal string that getLocalRegistrationId parses.
        const val KV_IDENTITY = "identity_keypair"
        const val KV_REG_ID = "registration_id"
    }

    override fun getIdentityKeyPair(): IdentityKeyPair {
        val s = db.kvGet(KV_IDENTITY)
            ?: throw IllegalStateException("Keine Identität — nicht registriert?")
        return IdentityKeyPair(Base64.decode(s, Base64.NO_WRAP))
    }

    /**
     * A stored value that is not a decimal integer makes toInt throw NumberFormatException, not
     * the IllegalStateException below.
     */
    override fun getLocalRegistrationId(): Int =
        db.kvGet(KV_REG_ID)?.toInt()
            ?: throw IllegalStateException("Keine Registration-ID — nicht registriert?")

    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        // The old key is read before the overwrite so the result can report a change. If nothing
        // was stored or the same key was stored, the result is NEW_OR_UNCHANGED; a different
        // stored key gives REPLACED_EXISTING. Rows are keyed by address name alone, so all device
        // ids of one name share one identity.
        val existing = getIdentity(address)
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO identities (address, identity_key) VALUES (?, ?)",
            arrayOf(address.name, identityKey.serialize())
        )
        return if (existing != null && existing != identityKey)
            IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        else IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }

    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean {
        // An address seen for the first time is accepted. After a key is saved, only an exactly
        // equal key passes.
        val existing = getIdentity(address) ?: return true // trust on first use
        return existing == identityKey
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        db.readableDatabase.rawQuery(
            "SELECT identity_key FROM identities WHERE address=?", arrayOf(address.name)
        ).use { c -> if (c.moveToFirst()) IdentityKey(c.getBlob(0)) else null }

    /**
     * Session rows are keyed as name and device id joined by a colon, for example "peer:2".
     * deleteAllSessions depends on this layout.
     */
    private fun sessionKey(address: SignalProtocolAddress) = "${address.name}:${address.deviceId}"

    override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
        db.readableDatabase.rawQuery(
            "SELECT record FROM sessions WHERE address=?", arrayOf(sessionKey(address))
        ).use { c -> if (c.moveToFirst()) SessionRecord(c.getBlob(0)) else null }

    @Throws(NoSessionException::class)
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> {
        // Throws at the first address that has no session, so it returns either a full list in
        // input order or nothing.
        return addresses.map { loadSession(it) ?: throw NoSessionException("keine Session für $it") }
    }

    /**
     * Returns an empty list for every name, so callers see no other devices of that name.
     */
    override fun getSubDeviceSessions(name: String): List<Int> = emptyList() // nur Gerät 1

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO sessions (address, record) VALUES (?, ?)",
            arrayOf(sessionKey(address), record.serialize())
        )
    }

    /**
     * Returns true as soon as the query yields a row; the record itself is not parsed.
     */
    override fun containsSession(address: SignalProtocolAddress): Boolean =
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM sessions WHERE address=?", arrayOf(sessionKey(address))
        ).use { it.moveToFirst() }

    override fun deleteSession(address: SignalProtocolAddress) {
        db.writableDatabase.execSQL("DELETE FROM sessions WHERE address=?", arrayOf(sessionKey(address)))
    }

    /**
     * Removes the sessions of every device id of one name in a single statement, using the key
     * layout from sessionKey.
     */
    override fun deleteAllSessions(name: String) {
        // LIKE-Platzhalter im Namen maskieren, damit nur Sessions dieses Namens passen
        val escaped = name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // The trailing ":%" ties the match to the whole name. For "a_b" the pattern is "a\_b:%",
        // which matches "a_b:2" but not "axb:2" or "a_bc:2". LIKE ignores case, so the prefix is
        // compared once more as it is: "A_b:2" stays.
        db.writableDatabase.execSQL(
            "DELETE FROM sessions WHERE address LIKE ? ESCAPE '\\' AND substr(address, 1, length(?)) = ?",
            arrayOf("$escaped:%", "$name:", "$name:"),
        )
    }

    /**
     * rawQuery takes only String arguments, so the id is bound as text here. The store and remove
     * methods pass the Int directly through execSQL.
     */
    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        db.readableDatabase.rawQuery(
            "SELECT record FROM prekeys WHERE id=?", arrayOf(preKeyId.toString())
        ).use { c ->
            if (c.moveToFirst()) PreKeyRecord(c.getBlob(0)) else throw InvalidKeyIdException("PreKey $preKeyId fehlt")
        }

    /**
     * Overwrites any record that already has the same id.
     */
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO prekeys (id, record) VALUES (?, ?)",
            arrayOf(preKeyId, record.serialize())
        )
    }

    override fun containsPreKey(preKeyId: Int): Boolean =
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM prekeys WHERE id=?", arrayOf(preKeyId.toString())
        ).use { it.moveToFirst() }

    /**
     * Deleting an id that is not present changes nothing and raises no error.
     */
    override fun removePreKey(preKeyId: Int) {
        db.writableDatabase.execSQL("DELETE FROM prekeys WHERE id=?", arrayOf(preKeyId))
    }

    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        db.readableDatabase.rawQuery(
            "SELECT record FROM signed_prekeys WHERE id=?", arrayOf(signedPreKeyId.toString())
        ).use { c ->
            if (c.moveToFirst()) SignedPreKeyRecord(c.getBlob(0))
            else throw InvalidKeyIdException("SignedPreKey $signedPreKeyId fehlt")
        }

    /**
     * Reads every row in cursor order. An empty table gives an empty list.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        db.readableDatabase.rawQuery("SELECT record FROM signed_prekeys", null).use { c ->
            buildList { while (c.moveToNext()) add(SignedPreKeyRecord(c.getBlob(0))) }
        }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO signed_prekeys (id, record) VALUES (?, ?)",
            arrayOf(signedPreKeyId, record.serialize())
        )
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM signed_prekeys WHERE id=?", arrayOf(signedPreKeyId.toString())
        ).use { it.moveToFirst() }

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        db.writableDatabase.execSQL("DELETE FROM signed_prekeys WHERE id=?", arrayOf(signedPreKeyId))
    }

    @Throws(InvalidKeyIdException::class)
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        db.readableDatabase.rawQuery(
            "SELECT record FROM kyber_prekeys WHERE id=?", arrayOf(kyberPreKeyId.toString())
        ).use { c ->
            if (c.moveToFirst()) KyberPreKeyRecord(c.getBlob(0))
            else throw InvalidKeyIdException("KyberPreKey $kyberPreKeyId fehlt")
        }

    /**
     * The query does not filter on the used column, so rows that markKyberPreKeyUsed has flagged
     * are returned too.
     */
    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        db.readableDatabase.rawQuery("SELECT record FROM kyber_prekeys", null).use { c ->
            buildList { while (c.moveToNext()) add(KyberPreKeyRecord(c.getBlob(0))) }
        }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO kyber_prekeys (id, record) VALUES (?, ?)",
            arrayOf(kyberPreKeyId, record.serialize())
        )
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean =
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM kyber_prekeys WHERE id=?", arrayOf(kyberPreKeyId.toString())
        ).use { it.moveToFirst() }

    /**
     * Only sets the flag; the row stays, so loadKyberPreKey still returns it. An unknown id
     * updates no row and raises no error.
     */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        db.writableDatabase.execSQL("UPDATE kyber_prekeys SET used=1 WHERE id=?", arrayOf(kyberPreKeyId))
    }

    /**
     * Joins name, device id and distribution UUID, so the same sender in two distributions gets
     * two separate entries.
     */
    private fun senderKeyId(sender: SignalProtocolAddress, distributionId: UUID) =
        "${sender.name}:${sender.deviceId}:$distributionId"

    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
        senderKeys[senderKeyId(sender, distributionId)] = record
    }

    /**
     * Returns null for any key this instance has not stored, including keys stored by an earlier
     * instance of the store.
     */
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        senderKeys[senderKeyId(sender, distributionId)]
}
