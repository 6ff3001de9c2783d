/*
 * Holds a signed prekey's numeric id, with its public key and signature as strings.
 */
package com.zenronex.app.crypto

data class SignedPreKeyUpload(
    val keyId: Int,
    val publicKey: String,
    val signature: String,
)
