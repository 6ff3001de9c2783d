/*
 * Holds captured bytes with MIME type, file name and duration; photos keep 0.
 */
package com.zenronex.app.ui

class CapturedMedia(
    val bytes: ByteArray,
    val mime: String,
    val name: String,
    val isVideo: Boolean,
    val durationMs: Long = 0L,
)
