/*
 * Creates a new Signal identity with one signed EC prekey, one signed Kyber-1024 prekey and
 * numbered one-time prekeys. It hands the private halves to ZenronexDb and ZenronexProtocolStore
 * and returns only public keys and signatures. generateAndPersist sets the next_prekey_id counter
 * after its batch. generateMoreOneTimePreKeys continues numbering from that counter and writes it
 * back, so refill IDs follow on.
 */
package com.zenronex.app.crypto

import android.content.Context
import android.util.Base64
import com.zenronex.app.data.ZenronexDb
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/**
 * Erzeugt die komplette Signal-Identität und persistiert sie in der lokalen DB.
 * Zurückgegeben werden nur die PUBLIC-Teile.
 */
object KeyGenerator {

    private const val KV_NEXT_PREKEY_ID = "next_prekey_id"

    private fun b64(bytes: ByteArray): String = bytes.b64()

    fun generateAndPersist(context: Context, oneTimeCount: Int = 100): GeneratedRegistration {
        val db = ZenronexDb.get(context)
        val now = System.currentTimeMillis()

        // 1) Identity Key Pair
        val identity = IdentityKeyPair.generate()
        val registrationId = KeyHelper.generateRegistrationId(false)
        // The full identity key pair, private key included, is stored as unwrapped Base64 text;
        // only its public key goes into the result.
        db.kvPut(ZenronexProtocolStore.KV_IDENTITY, Base64.encodeToString(identity.serialize(), Base64.NO_WRAP))
        db.kvPut(ZenronexProtocolStore.KV_REG_ID, registrationId.toString())

        val store = ZenronexProtocolStore(context)

        // 2) Signed PreKey (ID 1) — signiert mit der Identity
        val signed = ECKeyPair.generate()
        // The signature covers the serialized public key, so anyone with the identity public key
        // can check the upload; the Kyber key is signed the same way.
        val signedSig = identity.privateKey.calculateSignature(signed.publicKey.serialize())
        store.storeSignedPreKey(1, SignedPreKeyRecord(1, now, signed, signedSig))

        // 2b) Kyber PreKey (ID 1) — Post-Quantum-Verschlüsselung
        val kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val kyberSig = identity.privateKey.calculateSignature(kyber.publicKey.serialize())
        store.storeKyberPreKey(1, KyberPreKeyRecord(1, now, kyber, kyberSig))

        // 3) One-Time PreKeys (IDs 1..count)
        val otps = ArrayList<OneTimePreKeyUpload>(maxOf(oneTimeCount, 0))
        for (id in 1..oneTimeCount) {
            val pair = ECKeyPair.generate()
            store.storePreKey(id, PreKeyRecord(id, pair))
            otps.add(OneTimePreKeyUpload(id, b64(pair.publicKey.serialize())))
        }
        // Nächste freie PreKey-ID merken (für spätere Nachfüll-Batches)
        db.kvPut(KV_NEXT_PREKEY_ID, (oneTimeCount + 1).toString())

        return GeneratedRegistration(
            registrationId = registrationId,
            identityKeyB64 = b64(identity.publicKey.serialize()),
            signedPreKey = SignedPreKeyUpload(
                keyId = 1,
                publicKey = b64(signed.publicKey.serialize()),
                signature = b64(signedSig),
            ),
            oneTimePreKeys = otps,
            kyberPreKey = KyberPreKeyUpload(
                keyId = 1,
                publicKey = b64(kyber.publicKey.serialize()),
                signature = b64(kyberSig),
            ),
        )
    }

    /** Erzeugt den nächsten Batch One-Time PreKeys nach. */
    fun generateMoreOneTimePreKeys(context: Context, count: Int): List<OneTimePreKeyUpload> {
        val db = ZenronexDb.get(context)
        val store = ZenronexProtocolStore(context)
        // 101 is the fallback when the counter is missing or not a number, matching the default
        // first batch.
        var next = db.kvGet(KV_NEXT_PREKEY_ID)?.toIntOrNull() ?: 101
        val out = ArrayList<OneTimePreKeyUpload>(maxOf(count, 0))
        repeat(count) {
            val pair = ECKeyPair.generate()
            store.storePreKey(next, PreKeyRecord(next, pair))
            out.add(OneTimePreKeyUpload(next, b64(pair.publicKey.serialize())))
            next++
        }
        // E.g. counter 101 and count 50 create IDs 101..150 and store 151; a count of zero writes
        // the counter back unchanged.
        db.kvPut(KV_NEXT_PREKEY_ID, next.toString())
        return out
    }
}
