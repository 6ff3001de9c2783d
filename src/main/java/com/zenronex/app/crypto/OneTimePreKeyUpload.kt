/*
 * Holds a one-time prekey's numeric id and its public key as a string.
 */
package com.zenronex.app.crypto

data class OneTimePreKeyUpload(
    val keyId: Int,
    val publicKey: String,
)
