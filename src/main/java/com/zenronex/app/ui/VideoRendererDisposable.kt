/*
 * Lets a Compose DisposableEffect release a WebRTC video renderer.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

class VideoRendererDisposable(
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        renderer.release()
    }
}
