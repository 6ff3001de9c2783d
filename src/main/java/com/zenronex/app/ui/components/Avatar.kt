/*
 * Shows a user as a circle: the decoded Base64 picture when it can be read, otherwise the name's
 * initials on a soft teal disc.
 */
package com.zenronex.app.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTealSoft

/** A round picture from a Base64 image, or the name's initials when there is none. */
@Composable
fun Avatar(displayName: String, avatarB64: String? = null, size: Dp = 40.dp, modifier: Modifier = Modifier) {
    // Decoding runs again only when avatarB64 changes. runCatching turns malformed Base64 into
    // null, and decodeByteArray returns null for bytes that are no image, so both cases fall back
    // to initials.
    val image = remember(avatarB64) {
        avatarB64?.let {
            runCatching {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    if (image != null) {
        Image(image, displayName, modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
        return
    }
    // Splits on spaces and hyphens, drops blank parts and keeps two. For example, "Anna-Lena Berg"
    // gives AL, and a blank name gives ?.
    val initials = displayName.split(' ', '-').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    Box(modifier.size(size).clip(CircleShape).background(ZenronexTealSoft), contentAlignment = Alignment.Center) {
        // The font scales with the circle: at the default 40 dp it is 15.2 sp.
        Text(initials, color = ZenronexTeal, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.38f).sp)
    }
}

