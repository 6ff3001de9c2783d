package com.zenronex.app.data

/**
 * Ein Update-Manifest des Servers: Version, Release-Notes und die APK
 * (Dateiname unter /updates/, SHA-256 als Hex in Kleinbuchstaben, Größe in Bytes).
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val apk: String,
    val sha256: String,
    val size: Long,
)
