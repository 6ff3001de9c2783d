package com.zenronex.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Returns null when the bytes cannot be turned into a bitmap, for photos and videos.
 */
internal suspend fun decodePreview(media: CapturedMedia, context: Context): ImageBitmap? {
    return if (media.isVideo) {
        // Video thumbnails need a file on disk, so the bytes are written to a temporary cache file.
        val tmp = File(context.cacheDir, "preview_${System.currentTimeMillis()}.mp4")
        val bitmap = runCatching {
            tmp.writeBytes(media.bytes)
            decodeVideoThumbnail(tmp.absolutePath)
        }.getOrNull()
        // Runs outside runCatching, so the temporary file is removed even when writing or decoding
        // fails.
        tmp.delete()
        bitmap
    } else {
        BitmapFactory.decodeByteArray(media.bytes, 0, media.bytes.size)?.asImageBitmap()
    }
}
