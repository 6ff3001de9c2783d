package com.zenronex.app.crypto

import android.content.Context

import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi

import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle

/**
 * Owns the libsignal session state: establishing sessions against fetched
 * bundles and encrypting/decrypting message bodies. Single-device (deviceId 1).
 */
class SessionManager(private val context: Context) {

    /**
     * Holds every session and identity used by all methods below.
     */
    private val store = ZenronexProtocolStore(context)

    private fun addressOf(userId: String) =
        SignalProtocolAddress(userId, DEVICE_ID)

    /** Make sure we have a session with [peerId], fetching and processing their bundle if not. */
    @Synchronized
    fun ensureSession(peerId: String) {
        val address = addressOf(peerId)
        // An existing session is reused as is, so only the first call per peer fetches a bundle.
        if (store.containsSession(address)) return

        val bundle = ZenronexApi.fetchBundle(RegistrationStore.authToken(context), peerId)
        // A bundle without a Kyber prekey fails here with IllegalStateException. A present id with
        // a null key or signature fails below with NullPointerException.
        val kyberId = bundle.kyberPreKeyId
            ?: error("Kontakt hat keinen Kyber-Prekey — bitte App-Version des Kontakts prüfen")

        // -1 marks a bundle without a one-time prekey.
        val bundleData = PreKeyBundle(
            /* registrationId = */ bundle.registrationId,
            /* deviceId       = */ DEVICE_ID,
            /* preKeyId       = */ bundle.oneTimePreKeyId ?: -1,
            /* preKey         = */ bundle.oneTimePreKeyB64?.let { ECPublicKey(it.b64decode()) },
            /* signedPreKeyId = */ bundle.signedPreKeyId,
            /* signedPreKey   = */ ECPublicKey(bundle.signedPreKeyB64.b64decode()),
            /* signedPreKeySig= */ bundle.signedPreKeySigB64.b64decode(),
            /* identityKey    = */ IdentityKey(bundle.identityKeyB64.b64decode()),
            /* kyberPreKeyId  = */ kyberId,
            /* kyberPreKey    = */ KEMPublicKey(bundle.kyberPreKeyB64!!.b64decode()),
            /* kyberPreKeySig = */ bundle.kyberPreKeySigB64!!.b64decode(),
        )
        // Verifies both prekey signatures and stores the new session. It can throw
        // InvalidKeyException or UntrustedIdentityException.
        SessionBuilder(store, address).process(bundleData)
    }

    /** Encrypt [plaintext] for [peerId]. Returns the wire type + base64 body. */
    @Throws(NoSessionException::class, UntrustedIdentityException::class)
    @Synchronized
    fun encryptTo(peerId: String, plaintext: ByteArray): OutgoingCiphertext {
        // The first message to a peer triggers a bundle fetch here.
        ensureSession(peerId)
        val cipher = SessionCipher(store, addressOf(peerId))
        // type stays PREKEY_TYPE until the peer's reply confirms the session.
        val ciphertext = cipher.encrypt(plaintext)
        return OutgoingCiphertext(
            type = ciphertext.type,
            bodyB64 = ciphertext.serialize().b64(),
        )
    }

    /** Decrypt a body from [senderId]. [type] is the CiphertextMessage type. */
    @Throws(
        InvalidKeyException::class,
        InvalidKeyIdException::class,
        InvalidMessageException::class,
        InvalidVersionException::class,
        LegacyMessageException::class,
        NoSessionException::class,
        UntrustedIdentityException::class,
    )
    /**
     * Only a duplicate yields null. Every other failure propagates to the caller.
     */
    @Synchronized
    fun decryptFrom(senderId: String, type: Int, bodyB64: String): ByteArray? {
        val cipher = SessionCipher(store, addressOf(senderId))
        val raw = bodyB64.b64decode()
        return try {
            // Any type other than PREKEY_TYPE is parsed as a SignalMessage.
            when (type) {
                // A prekey message can create the session on our side.
                CiphertextMessage.PREKEY_TYPE ->
                    cipher.decrypt(PreKeySignalMessage(raw))
                else -> cipher.decrypt(SignalMessage(raw))
            }
        } catch (e: DuplicateMessageException) {
            // Message was already decrypted once: skip it.
            null
        }
    }

    /**
     * Safety number for out-of-band key verification, derived from both
     * identity keys. Same number on both sides → no MITM.
     */
    fun safetyNumberWith(peerId: String): String? {
        // Null when not registered or when no identity is stored for the peer yet.
        val myId = RegistrationStore.currentUserId(context) ?: return null
        val peerIdentity = store.getIdentity(addressOf(peerId)) ?: return null
        val generator = NumericFingerprintGenerator(FINGERPRINT_ITERATIONS)
        // Ids are encoded with toByteArray() on both sides. A different encoding would change the
        // number.
        val fingerprint = generator.createFor(
            FINGERPRINT_VERSION,
            myId.toByteArray(),
            store.identityKeyPair.publicKey,
            peerId.toByteArray(),
            peerIdentity,
        )
        return fingerprint.displayableFingerprint.displayText
    }

    companion object {
        const val DEVICE_ID = 1
        /** Must match between the two sides of a conversation, so fixed + shared. */
        private const val FINGERPRINT_ITERATIONS = 5200
        /**
         * Changing version or iterations changes every displayed safety number.
         */
        private const val FINGERPRINT_VERSION = 2
    }
}
