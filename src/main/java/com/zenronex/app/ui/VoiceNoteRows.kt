/*
 * Two composer rows for a voice note: one while recording and one for the finished take before
 * sending. Both put a discard button at the left and a confirm button at the right, with a
 * weighted element filling the middle. The caller owns the recorder state and passes in the peaks,
 * the elapsed seconds or the Recording, together with the callbacks.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.R
import com.zenronex.app.ui.theme.ZenronexDanger
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/** Laufende Aufnahme: roter Punkt, Zeit, Live-Wellenform, Verwerfen und Beenden. */
@Composable
internal fun VoiceRecordingRow(peaks: List<Int>, seconds: Int, onDiscard: () -> Unit, onStop: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatIconButton(R.drawable.ic_close, "Aufnahme verwerfen", ZenronexTextSecondary, onClick = onDiscard)
        Text("●", color = ZenronexDanger, modifier = Modifier.padding(start = 4.dp, end = 6.dp))
        // formatDuration takes milliseconds, so whole seconds are multiplied by 1000L. For
        // example, 2 s becomes 2000, and the Long literal keeps the product a Long.
        Text(formatDuration(seconds * 1000L), style = MaterialTheme.typography.labelLarge, color = ZenronexTextSecondary)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the waveform take the width left between the timer and the stop button,
        // so it narrows as the timer text grows.
        Waveform(peaks, 1f, ZenronexTeal, ZenronexTextMuted, Modifier.weight(1f).height(28.dp))
        Spacer(Modifier.width(6.dp))
        ChatIconButton(R.drawable.ic_check, "Aufnahme beenden", ZenronexTeal, onClick = onStop)
    }
}

/** Fertige Aufnahme zum Anhören vor dem Senden, mit Verwerfen und Senden. */
@Composable
internal fun VoicePreviewRow(rec: VoiceRecorder.Recording, onDiscard: () -> Unit, onSend: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 2.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatIconButton(R.drawable.ic_close, "Aufnahme verwerfen", ZenronexTextSecondary, onClick = onDiscard)
        // VoicePlayerContent(rec) returns a composable lambda. The trailing () calls it inside the
        // weighted Box, so the player fills the space between the two buttons.
        Box(Modifier.weight(1f)) { VoicePlayerContent(rec)() }
        ChatIconButton(R.drawable.ic_send, "Senden", ZenronexTeal, onClick = onSend)
    }
}
