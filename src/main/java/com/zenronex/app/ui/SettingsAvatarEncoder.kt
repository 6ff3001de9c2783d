package com.zenronex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Wandelt das gewählte Profilbild in den gespeicherten Base64-String um. */
internal fun encodeAvatar(context: Context, uri: Uri): String? {
    // A null result from avatarB64FromUri is passed on unchanged.
    return avatarB64FromUri(context, uri)
}

/** Kantenlänge des gespeicherten Profilbilds in Pixeln. */
private const val AVATAR_SIZE = 256

/**
 * Decodes the image, crops its centre to a square, scales it to AVATAR_SIZE and returns it as a
 * JPEG in Base64 (NO_WRAP). The string travels in E2E control messages, so it is kept small.
 * Returns null when the image cannot be read.
 */
internal fun avatarB64FromUri(context: Context, uri: Uri): String? = runCatching {
    val resolver = context.contentResolver
    // First pass reads only the bounds, so a large photo is decoded with a sample size.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
    var sample = 1
    while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= AVATAR_SIZE) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val src = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        ?: return@runCatching null
    // Camera photos are often stored sideways with an EXIF orientation; turn them upright.
    val degrees = resolver.openInputStream(uri)?.use {
        when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    } ?: 0f
    val side = minOf(src.width, src.height)
    val rotate = Matrix().apply { postRotate(degrees) }
    val square = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side, rotate, true)
    val scaled = Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()
