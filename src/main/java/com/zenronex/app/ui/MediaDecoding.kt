package com.zenronex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream

/** Longer side of a thumbnail in the chat. */
private const val THUMB_PX = 1024

/** Longer side a photo is reduced to before sending, and its JPEG quality. */
private const val SEND_PX = 1600
private const val SEND_QUALITY = 85

/** Bild aus einer Datei, verkleinert auf höchstens [maxPx] und nach EXIF aufgerichtet. */
fun decodeDownscaled(path: String, maxPx: Int = THUMB_PX): ImageBitmap? =
    decodeBitmap({ FileInputStream(path) }, maxPx)?.asImageBitmap()

/** Wie [decodeDownscaled], aber für eine content://-URI (Galerie, Teilen). */
fun decodeUriDownscaled(context: Context, uri: Uri, targetPx: Int): ImageBitmap? =
    decodeBitmap({ context.contentResolver.openInputStream(uri) }, targetPx)?.asImageBitmap()

/** Erstes Bild eines Videos aus einer Datei; null, wenn es nicht lesbar ist. */
fun decodeVideoThumbnail(path: String): ImageBitmap? = videoFrame { it.setDataSource(path) }

/** Erstes Bild eines Videos hinter einer URI. */
fun decodeUriVideoThumbnail(context: Context, uri: Uri): ImageBitmap? = videoFrame { it.setDataSource(context, uri) }

/** Camera photo turned upright, reduced to [SEND_PX] and JPEG-compressed; null if undecodable. */
fun jpegForSending(path: String): ByteArray? {
    val bmp = decodeBitmap({ FileInputStream(path) }, SEND_PX) ?: return null
    val out = ByteArrayOutputStream()
    return if (bmp.compress(Bitmap.CompressFormat.JPEG, SEND_QUALITY, out)) out.toByteArray() else null
}

private fun videoFrame(setSource: (MediaMetadataRetriever) -> Unit): ImageBitmap? = runCatching {
    val mmr = MediaMetadataRetriever()
    try {
        setSource(mmr)
        mmr.frameAtTime?.asImageBitmap()
    } finally {
        mmr.release()
    }
}.getOrNull()

/**
 * Decodes with a power-of-two inSampleSize, then scales the longer side down to [maxPx] and turns
 * the image upright by its EXIF orientation. [open] is called once per pass (bounds, pixels, EXIF).
 */
private fun decodeBitmap(open: () -> InputStream?, maxPx: Int): Bitmap? {
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // E.g. 4000 px at maxPx 1024: sample 2 gives 2000, 4 gives 1000 < 1024, so sample stays 2.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = open()?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // EXIF is optional (PNG, WebP without it): failures count as "normal".
        val orientation = runCatching {
            open()?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val scale = (maxPx.toFloat() / maxOf(bmp.width, bmp.height)).coerceAtMost(1f)
        if (scale == 1f && orientation == ExifInterface.ORIENTATION_NORMAL) return bmp
        val m = Matrix().apply { postScale(scale, scale) }
        applyOrientation(m, orientation)
        Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true).also { if (it !== bmp) bmp.recycle() }
    }.getOrNull()
}

/** Adds the rotation or mirroring that an EXIF orientation value asks for. */
private fun applyOrientation(m: Matrix, orientation: Int) {
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
    }
}
