/*
 * Holds a Kyber prekey's ID, public key and signature as text.
 */
package com.zenronex.app.crypto

data class KyberPreKeyUpload(val keyId: Int, val publicKey: String, val signature: String)
