package com.zenronex.app.data

/** Prekey bundle of a remote user. */
data class RemoteBundle(
    val userId: String,
    val registrationId: Int,
    val identityKeyB64: String,
    val signedPreKeyId: Int,
    val signedPreKeyB64: String,
    val signedPreKeySigB64: String,
    val oneTimePreKeyId: Int?,
    val oneTimePreKeyB64: String?,
    val kyberPreKeyId: Int?,
    val kyberPreKeyB64: String?,
    val kyberPreKeySigB64: String?,
)
