/*
 * Builds a preview bitmap for an outgoing media item, or returns null if it has neither bytes nor
 * a uri.
 */
package com.zenronex.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun mediaPreviewImage(
    downscale: Boolean,
    media: OutgoingMedia,
    context: Context,
): ImageBitmap? {
    // Only the uri image branch uses this size: 200 px when downscaling, otherwise 1600.
    val targetPx = if (downscale) 200 else 1600
    // Videos are checked first, and bytes take priority over the uri.
    return when {
        media.isVideo && media.bytes != null ->
            videoThumbFromBytes(context, media.bytes)
        media.isVideo && media.uri != null ->
            decodeUriVideoThumbnail(context, media.uri)
        media.bytes != null ->
            BitmapFactory.decodeByteArray(media.bytes, 0, media.bytes.size)?.asImageBitmap()
        media.uri != null ->
            decodeUriDownscaled(context, media.uri, targetPx)
        else -> null
    }
}
