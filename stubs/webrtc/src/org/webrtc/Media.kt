/*
 * Stand-in for the real org.webrtc library, which no package registry serves. It has only the
 * members the app calls. It negotiates (SDP text, ICE candidates, connection state) but renders
 * and sends no media: tracks carry no frames or samples, the capturer opens no camera and the
 * renderer draws nothing.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView

/** A local or remote track of kind "audio" or "video". */
open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    private var disposed = false

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled

    /** Returns false once the track is disposed. */
    fun setEnabled(enable: Boolean): Boolean {
        if (disposed) return false
        enabled = enable
        return true
    }

    open fun dispose() { disposed = true }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    /** Where frames would go; the stand-in produces none. */
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }

    override fun dispose() {
        sinks.clear()
        super.dispose()
    }
}

/** Receives video frames (none in the stand-in). */
interface VideoSink

/** A remote stream a track belongs to (type only). */
class MediaStream internal constructor()

/** The receiving side of one remote track. */
class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

/** A data channel (type only; the app opens none). */
class DataChannel private constructor()

/** Offer/answer and source constraints; the stand-in's negotiation follows the added tracks. */
class MediaConstraints

open class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    /** Where a capturer hands its frames. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

/** Takes a capturer's frames into its source (type only; the stand-in captures none). */
interface CapturerObserver

/** A thread and texture on the shared EGL context that camera frames arrive through; the stand-in holds neither. */
class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

/** Renderer callbacks (type only). */
class RendererCommon private constructor() {
    interface RendererEvents
}

/** A view that shows a VideoTrack; the stand-in draws nothing into it. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    /** Mirrors the picture horizontally (used for a front camera preview). */
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }

    /** Readies drawing on the shared EGL context; needed before use. */
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    /** Frees the renderer; the stand-in holds no drawing resources. */
    fun release() {}
}

/** Lists the device's cameras through the system's CameraManager. */
class Camera2Enumerator(context: Context) {
    private val manager = context.getSystemService(CameraManager::class.java)

    /** Camera ids; empty when the camera service fails. */
    val deviceNames: Array<String>
        get() = runCatching { manager.cameraIdList }.getOrDefault(emptyArray())

    fun isFrontFacing(deviceName: String): Boolean = runCatching {
        manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
    }.getOrDefault(false)

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        CameraVideoCapturer(this, deviceName)
}

/** Captures one camera into a VideoSource; the stand-in opens no camera and captures no frames. */
class CameraVideoCapturer internal constructor(
    private val enumerator: Camera2Enumerator,
    private var deviceName: String,
) {
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    /** Camera open/close/error callbacks (type only). */
    interface CameraEventsHandler

    /** Ties the capturer to its frame thread and source before startCapture. */
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {}

    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun dispose() {}

    /** Moves to the next camera of the device. */
    fun switchCamera(handler: CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) {
            handler?.onCameraSwitchError("No camera to switch to.")
            return
        }
        deviceName = names[(names.indexOf(deviceName) + 1) % names.size]
        handler?.onCameraSwitchDone(enumerator.isFrontFacing(deviceName))
    }
}
