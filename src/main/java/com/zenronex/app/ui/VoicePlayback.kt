/*
 * Compose state for one voice playback. Readers recompose when it changes, and only code in this
 * module can write it.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VoicePlayback {
    var playing by mutableStateOf(false)
        internal set
    var progress by mutableFloatStateOf(0f)
        internal set
    var positionMs by mutableStateOf(0)
        internal set
    /**
     * Starts at normal speed, 1f.
     */
    var speed by mutableFloatStateOf(1f)
        internal set
}
