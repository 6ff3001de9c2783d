/*
 * Acts as the cleanup result of a Compose disposable effect, reading the shared recording state
 * only at dispose time.
 */
package com.zenronex.app.ui

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// Stops a running video recording on dispose, ignoring any failure.
internal class RecordingDisposable(
    private val scope: DisposableEffectScope,
    private val recordingState: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        // If the state holds null, no recording is stopped.
        scope.runCatching { recordingState.value?.stop() }
    }
}
