/*
 * Polls the recorder while the recording flag stays true, publishing its peaks and counting
 * elapsed seconds.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Samples the recorder every 100 ms while recording; every 10 samples counts as one second.
internal suspend fun CoroutineScope.recordingPeakSampler(
    recorder: VoiceRecorder,
    livePeaks: MutableState<List<Int>>,
    recording: MutableState<Boolean>,
    recSeconds: MutableIntState,
) {
    livePeaks.value = emptyList()
    var sampleCount = 0
    // The flag is read only before each wait, so one more sample runs after recording stops.
    while (recording.value) {
        delay(100)
        recorder.samplePeak()
        livePeaks.value = recorder.peaks
        sampleCount++
        if (sampleCount % 10 == 0) recSeconds.intValue++
    }
}
