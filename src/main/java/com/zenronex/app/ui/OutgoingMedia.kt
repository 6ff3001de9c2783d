package com.zenronex.app.ui

import android.net.Uri

/** An outgoing image/video, given either as bytes or as a URI. */
class OutgoingMedia(
    val mime: String,
    val name: String,
    val isVideo: Boolean,
    val durationMs: Long = 0L,
    val uri: Uri? = null,
    val bytes: ByteArray? = null,
)
