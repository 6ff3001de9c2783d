package com.zenronex.app.data

/** ICE-Server-Konfiguration im WebRTC-Format. */
data class IceServerConfig(
    val urls: List<String>,
    val username: String?,
    val credential: String?
)
