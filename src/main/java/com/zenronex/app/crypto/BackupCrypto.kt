/*
 * Converts a random 32-byte AES-256 key to a typable Crockford Base32 recovery code and back, and
 * seals backup bytes with AES-GCM under that key. encodeKey and decodeKey are inverses for 32-byte
 * keys, and decrypt expects the header layout that encrypt writes.
 */
package com.zenronex.app.crypto

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Backup-Verschlüsselung + Wiederherstellungs-Schlüssel.
 *
 * Format: Crockford-Base32 in 4er-Gruppen, GROSSBUCHSTABEN, kein I/L/O/U → exakt 52 Zeichen
 * = 260 Bit, wovon die ersten 32 Byte (256 Bit) der AES-256-GCM-Schlüssel sind. Eingabe ist toleranter
 * Crockford-Base32: Groß/Kleinschreibung egal, `-` und Leerzeichen egal, I/L→1, O→0 automatisch.
 */
object BackupCrypto {

    private const val B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // Crockford
    private val MAGIC = "WSPRBAK".toByteArray(Charsets.US_ASCII)
    private const val VERSION = 1
    private const val IV_LEN = 12
    private const val TAG_BITS = 128
    private const val KEY_LEN = 32 // bytes

    fun generateKey(): ByteArray = ByteArray(KEY_LEN).also { SecureRandom().nextBytes(it) }

    /** 32-Byte-Schlüssel → 52-Zeichen-Code in 4er-Gruppen mit Bindestrich */
    fun encodeKey(key: ByteArray): String {
        val sb = StringBuilder()
        // buffer may overflow Int, but only its low bits are ever read, at most 12 of them.
        var buffer = 0; var bits = 0
        for (b in key) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF); bits += 8
            // E.g. a first byte 0xFF gives (255 ushr 3) and 31 = 31, which is 'Z', with 3 bits
            // left pending.
            while (bits >= 5) { bits -= 5; sb.append(B32[(buffer ushr bits) and 31]) }
        }
        // 256 bits fill 51 symbols plus one leftover bit, which is zero-padded into a 52nd symbol;
        // chunked(4) then makes 13 groups.
        if (bits > 0) sb.append(B32[(buffer shl (5 - bits)) and 31])
        return sb.chunked(4).joinToString("-")
    }

    /** toleranter Decoder → 32 Byte, wirft BadKeyException bei ungültigem Code */
    fun decodeKey(code: String): ByteArray {
        // The I/L→1 and O→0 swaps run after uppercasing; U and other unknown characters still
        // throw below.
        val clean = code.uppercase()
            .filter { it != '-' && !it.isWhitespace() }
            .replace('I', '1').replace('L', '1').replace('O', '0')
        val out = ByteArrayOutputStream()
        var buffer = 0; var bits = 0
        for (c in clean) {
            val v = B32.indexOf(c)
            if (v < 0) throw BadKeyException()
            buffer = (buffer shl 5) or v; bits += 5
            // 52 symbols yield 260 bits: 32 bytes plus 4 padding bits that are dropped.
            if (bits >= 8) { bits -= 8; out.write((buffer ushr bits) and 0xFF) }
        }
        val bytes = out.toByteArray()
        if (bytes.size < KEY_LEN) throw BadKeyException()
        return bytes.copyOf(KEY_LEN)
    }

    /** → [MAGIC][ver][iv][ciphertext+tag] */
    fun encrypt(plaintext: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        val ct = c.doFinal(plaintext)
        val out = ByteArrayOutputStream()
        // Layout: 7 magic bytes, 1 version byte, a 12-byte IV, then ciphertext with its 16-byte
        // tag.
        out.write(MAGIC); out.write(VERSION); out.write(iv); out.write(ct)
        return out.toByteArray()
    }

    class BadKeyException : Exception("Falscher Wiederherstellungs-Schlüssel oder beschädigtes Backup")

    fun decrypt(blob: ByteArray, key: ByteArray): ByteArray {
        /**
         * 36 bytes minimum: 7+1+12 for header and IV, plus a 16-byte tag for empty plaintext.
         */
        if (blob.size < MAGIC.size + 1 + IV_LEN + 16 ||
            !blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) throw BadKeyException()
        val iv = blob.copyOfRange(MAGIC.size + 1, MAGIC.size + 1 + IV_LEN)
        val ct = blob.copyOfRange(MAGIC.size + 1 + IV_LEN, blob.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        /**
         * A wrong key and a tampered blob both fail the tag check and surface as the same
         * BadKeyException.
         */
        return try { c.doFinal(ct) } catch (e: Exception) { throw BadKeyException() }
    }
}
