/*
 * Shows a voice message as a play button, a seekable bar waveform, a time label and a speed chip.
 * Waveform draws one bar per peak value and colours the bars up to the progress mark.
 * rememberVoicePlayback keeps one MediaPlayer for the composable's lifetime and prepares it again
 * whenever source changes. While playing, it polls the position into the shared VoicePlayback
 * state every 60 ms. VoicePlayerRow reads that state and sends taps, seeks and speed changes back
 * through the returned VoiceControls, which do nothing until preparation has succeeded.
 */
package com.zenronex.app.ui

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.R
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Balkendiagramm mit Fortschrittsmarker. */
@Composable
fun Waveform(
    peaks: List<Int>,
    progress: Float,
    playedColor: Color,
    unplayedColor: Color,
    modifier: Modifier = Modifier,
    onSeek: ((Float) -> Unit)? = null,      // Tippen/Ziehen zum Spulen (null = keiner)
) {
    // Keine Peaks -> Platzhalter-Balken mit festem Muster
    val bars = remember(peaks) { if (peaks.isNotEmpty()) peaks else List(28) { 24 + (it * 37) % 45 } }
    // Taps and horizontal drags both turn the x position into a fraction of the width, clamped to
    // 0..1, so a tap at 150 px on a 300 px bar gives 0.5. Keying on bars restarts the gesture
    // detectors when the bar list changes.
    val seekModifier = if (onSeek == null) Modifier else Modifier
        .pointerInput(bars) {
            detectTapGestures { onSeek((it.x / size.width).coerceIn(0f, 1f)) }
        }.pointerInput(bars) {
            detectHorizontalDragGestures { ch, _ ->
                onSeek((ch.position.x / size.width).coerceIn(0f, 1f))
            }
        }
    Canvas(
        modifier.then(seekModifier)
    ) {
        val n = bars.size
        if (n == 0) return@Canvas
        // Each bar gets a slot of width/n and fills 55% of it, at least 1.5 px, centred in the
        // slot. For example, 280 px with 28 bars gives gap 10, barW 5.5 and a first bar at x 2.25.
        val gap = size.width / n
        val barW = (gap * 0.55f).coerceAtLeast(1.5f)
        val playedX = size.width * progress.coerceIn(0f, 1f)
        // A peak is clamped to 4..100 and read as a percent of the height, with at least 2 px, and
        // the bar is centred vertically. A bar takes playedColor once its centre is at or left of
        // playedX.
        bars.forEachIndexed { i, p ->
            val h = (size.height * (p.coerceIn(4, 100) / 100f)).coerceAtLeast(2f)
            val x = i * gap + (gap - barW) / 2f
            drawRoundRect(
                color = if (x + barW / 2 <= playedX) playedColor else unplayedColor,
                topLeft = Offset(x, (size.height - h) / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}

/**
 * Player-Logik für eine Sprachnachricht. `source` ist die lokale Datei; null = noch nicht vorhanden
 * (dann ist toggle() ein No-op — der Aufrufer nutzt stattdessen seinen eigenen Download-Tap).
 */
@Composable
fun rememberVoicePlayback(source: String?): Pair<VoicePlayback, VoiceControls> {
    // State and prepared are keyed on source, so a new file starts with fresh progress. mp is not
    // keyed, so the same player is reused across files.
    val state = remember(source) { VoicePlayback() }
    val mp = remember { MediaPlayer() }
    var prepared by remember(source) { mutableStateOf(false) }
    // Einmal freigeben wenn der Composable stirbt (nicht bei jeder Datei-Änderung)
    DisposableEffect(Unit) { onDispose { runCatching { mp.release() } } }
    // Each new source resets the player, sets the file and prepares it synchronously. If any step
    // throws, prepared stays false and every control does nothing. This effect's onDispose only
    // resets the player, and the effect keyed on Unit above releases it.
    DisposableEffect(source) {
        prepared = false
        if (source != null) {
            runCatching {
                mp.reset()
                mp.setDataSource(source)
                mp.prepare()
                // On completion, the state goes back to stopped at position 0 and the player is
                // rewound, so the next toggle plays from the start.
                mp.setOnCompletionListener { state.playing = false; state.progress = 0f; state.positionMs = 0; runCatching { mp.seekTo(0) } }
                prepared = true
            }
        }
        onDispose { runCatching { mp.reset() }; prepared = false }
    }
    // The loop restarts each time playing changes and ends once it turns false. Duration is forced
    // to at least 1 to avoid dividing by zero, so 3000 of 12000 ms gives progress 0.25.
    LaunchedEffect(state.playing) {
        while (state.playing) {
            runCatching {
                val dur = mp.duration.coerceAtLeast(1)
                state.positionMs = mp.currentPosition
                state.progress = mp.currentPosition.toFloat() / dur
            }
            delay(60)
        }
    }
    val controls = remember(source) {
        object : VoiceControls {
            override fun toggle() {
                // The chosen speed is applied before start so that playback begins at the shown
                // speed.
                if (!prepared) return   // noch nicht geladen -> No-op
                if (state.playing) { runCatching { mp.pause() }; state.playing = false }
                else runCatching { mp.applySpeed(state.speed); mp.start(); state.playing = true }
            }

            override fun seek(fraction: Float) {
                if (!prepared) return
                runCatching {
                    // With a 12000 ms duration and fraction 0.25, the player seeks to 3000.
                    // Progress is set directly so the UI updates before the next poll.
                    val pos = (mp.duration * fraction).roundToInt().coerceAtLeast(0)
                    mp.seekTo(pos)
                    state.positionMs = pos; state.progress = fraction
                }
            }

            override fun cycleSpeed() {
                // The speed cycles 1 → 1.5 → 2 → 1, and any other value falls back to 1. It is
                // only pushed to the player while playing, and otherwise toggle applies it later.
                state.speed = when (state.speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
                if (state.playing) runCatching { mp.applySpeed(state.speed) }
            }

            /**
             * Stop pauses without rewinding, so the position and progress are kept.
             */
            override fun stop() { runCatching { if (mp.isPlaying) mp.pause() }; state.playing = false }
        }
    }
    return state to controls
}

/**
 * wasPlaying is read before the params change, so only a player that was paused before is paused
 * again.
 */
private fun MediaPlayer.applySpeed(speed: Float) {
    // Setzen der PlaybackParams startet die Wiedergabe -> bei vorher pausiertem Player wieder pausieren
    val wasPlaying = isPlaying
    playbackParams = playbackParams.setSpeed(speed)
    if (!wasPlaying) pause()
}

/** Schlanke Player-Zeile: Play · Waveform mit Fortschritt · Dauer · Geschw.-Chip. */
@Composable
fun VoicePlayerRow(
    source: String?,
    peaks: List<Int>,
    durationMs: Long,
    baseColor: Color,
    playedColor: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // onClick = optionaler Download-Tap (wenn source noch null); ohne onClick ist ein fehlendes
    // source ein No-op.
    val (state, controls) = rememberVoicePlayback(source)
    Row(
        modifier = modifier.widthIn(min = 230.dp, max = 280.dp).padding(12.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no local file the button calls the download callback, if one was given, and
        // otherwise it toggles playback.
        Box(
            Modifier.size(34.dp).clickable { if (source == null) onClick?.invoke() else controls.toggle() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(
                    if (source == null) R.drawable.ic_download
                    else if (state.playing) R.drawable.ic_pause else R.drawable.ic_play
                ),
                contentDescription = if (state.playing) "Pause" else "Abspielen",
                modifier = Modifier.size(24.dp), tint = baseColor
            )
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the waveform and the time label whatever width the button and chip
        // leave. Unplayed bars use baseColor at 35% alpha.
        Column(Modifier.weight(1f)) {
            Waveform(peaks, state.progress, playedColor, baseColor.copy(alpha = 0.35f),
                Modifier.fillMaxWidth().height(28.dp),
                onSeek = if (source == null) null else controls::seek)
            Spacer(Modifier.height(2.dp))
            // The label shows the live position once playback has moved past 0, and otherwise the
            // durationMs that was passed in.
            Text(formatDuration(if (state.positionMs > 0) state.positionMs.toLong() else durationMs),
                style = MaterialTheme.typography.labelSmall, color = baseColor.copy(alpha = 0.75f))
        }
        // The speed chip only appears once a local file exists.
        if (source != null) {
            Spacer(Modifier.width(6.dp))
            // Removing ".0" turns 2.0 into "2×" and leaves 1.5 as "1.5×".
            val chip = if (state.speed == 1f) "1×" else state.speed.toString().replace(".0", "") + "×"
            Text(chip,
                Modifier.clip(RoundedCornerShape(9.dp)).background(baseColor.copy(alpha = 0.15f))
                    .clickable { controls.cycleSpeed() }.padding(7.dp, 3.dp),
                color = baseColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
