package com.zenronex.app.crypto

/**
 * bodyB64 is serialized ciphertext; decryptFrom needs type to parse it.
 */
data class OutgoingCiphertext(
    val type: Int, // CiphertextMessage type, e.g. PREKEY_TYPE / WHISPER_TYPE
    val bodyB64: String,
)
