/*
 * Playback actions a caller can trigger, with seeking given as a fraction.
 */
package com.zenronex.app.ui

interface VoiceControls {
    fun toggle()
    fun seek(fraction: Float)
    fun cycleSpeed()
    fun stop()
}
