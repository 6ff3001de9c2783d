/*
 * Renders a finished recording as a VoicePlayerRow that plays the file from its absolute path,
 * using the stored peaks and duration.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.Composable
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextSecondary

internal class VoicePlayerContent(
    private val rec: VoiceRecorder.Recording,
) {
    @Composable
    operator fun invoke() {
        // The unplayed waveform uses the secondary text colour and the played part is teal.
        VoicePlayerRow(
            source = rec.file.absolutePath,
            peaks = rec.peaks,
            durationMs = rec.durationMs,
            baseColor = ZenronexTextSecondary,
            playedColor = ZenronexTeal,
        )
    }
}
