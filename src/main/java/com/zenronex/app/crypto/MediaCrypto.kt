/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 32-byte key from newKey. Each encrypt
 * puts a fresh random 12-byte IV in front of the output, and decrypt reads it back from there.
 */
package com.zenronex.app.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Verschlüsselt Medien-Dateien lokal mit AES-GCM.
 */
object MediaCrypto {

    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    fun newKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** → iv(12) || ciphertext+tag */
    fun encrypt(plain: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        return iv + c.doFinal(plain)
    }

    fun decrypt(blob: ByteArray, key: ByteArray): ByteArray {
        require(blob.size > IV_BYTES) { "Blob zu klein" }
        val iv = blob.copyOfRange(0, IV_BYTES)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        // Decrypts the ciphertext and tag in place after the IV; a wrong key or altered bytes make
        // doFinal throw.
        return c.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }
}
