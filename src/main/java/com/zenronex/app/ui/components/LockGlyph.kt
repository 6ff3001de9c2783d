package com.zenronex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.theme.ZenronexTeal

/**
 * A small padlock drawn with the Compose canvas: a filled rounded body and a
 * stroked shackle, both in [color].
 */
@Composable
fun LockGlyph(
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    color: Color = ZenronexTeal,
    strokeWidth: Dp = 1.5.dp
) {
    Canvas(modifier = modifier.size(size)) {
        // Inside the Canvas, this.size is the draw area in pixels, not the Dp parameter;
        // Modifier.size makes it square.
        val w = this.size.width
        val h = this.size.height
        val stroke = strokeWidth.toPx()

        // Lock body — a rounded rectangle from 44% of the height down to the bottom.
        val bodyTop = h * 0.44f
        // Left 0.14 plus width 0.72 ends at 0.86, so the body is centred horizontally.
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.14f, bodyTop),
            size = Size(w * 0.72f, h - bodyTop),
            cornerRadius = CornerRadius(w * 0.16f, w * 0.16f)
        )

        // Shackle — a stroked upper half-ellipse with straight legs down to the body.
        val shackleWidth = w * 0.46f
        // Centres the shackle: at w = 100 it spans 27 to 73, inside the body's 14 to 86.
        val shackleLeft = (w - shackleWidth) / 2f
        val shackleTop = h * 0.14f
        // The 1.1 factor makes the ellipse slightly taller than the gap; at h = 100, bodyTop 44
        // and shackleTop 14 give height 33.
        val shackleHeight = (bodyTop - shackleTop) * 1.1f
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(shackleLeft, shackleTop),
            size = Size(shackleWidth, shackleHeight),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )

        // Legs start at the arc's vertical centre and end at the top of the body.
        val legTop = shackleTop + shackleHeight / 2f
        // Legs sit at the arc's end points, and the round caps cover the joints with the arc; at h
        // = 100 they run from 30.5 to 44.
        drawLine(color, Offset(shackleLeft, legTop), Offset(shackleLeft, bodyTop), stroke, StrokeCap.Round)
        val shackleRight = shackleLeft + shackleWidth
        drawLine(color, Offset(shackleRight, legTop), Offset(shackleRight, bodyTop), stroke, StrokeCap.Round)
    }
}

/**
 * A row with a [LockGlyph] followed by [text], both in [color].
 */
@Composable
fun EncryptionBadge(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = ZenronexTeal
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        LockGlyph(size = 12.dp, color = color)
        Spacer(Modifier.width(6.dp))
        Text(text = text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}
