package com.zenronex.app.ui

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult

// Releases the camera when the preview leaves the composition.
internal class CameraControllerDisposable(private val controller: LifecycleCameraController) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the controller from its lifecycle owner so the camera closes.
        controller.unbind()
    }
}
