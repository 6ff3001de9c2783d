package com.zenronex.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Decodes a downscaled image, or a video thumbnail, from the file at [path]. */
internal class ThumbnailLoader(private val isVideo: Boolean, private val path: String) {
    /**
     * The isVideo flag alone selects the decoder; either may yield null.
     */
    suspend operator fun invoke(): ImageBitmap? = if (isVideo) decodeVideoThumbnail(path) else decodeDownscaled(path)
}
