package com.zenronex.app.crypto

/** Was sich beim Generieren ergibt — enthält nur die Public-Teile. */
data class GeneratedRegistration(
    val registrationId: Int,
    val identityKeyB64: String,
    val signedPreKey: SignedPreKeyUpload,
    val oneTimePreKeys: List<OneTimePreKeyUpload>,
    val kyberPreKey: KyberPreKeyUpload,
)
