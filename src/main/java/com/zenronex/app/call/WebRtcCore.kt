package com.zenronex.app.call

import android.content.Context
import android.media.AudioManager
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenronex.app.data.IceServerConfig
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Haelt die PeerConnectionFactory und die lokalen Mikrofon-/Kamera-Tracks, die sich alle
 * PeerLinks eines Anrufs teilen.
 */
object WebRtcCore {

    private const val TAG = "ZenronexWebRtc"

    @Volatile private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var audioManager: AudioManager? = null
    private var savedAudioMode = AudioManager.MODE_NORMAL

    @Volatile var localAudioTrack: AudioTrack? = null
        private set
    @Volatile var localVideoTrack: VideoTrack? = null
        private set

    /** Whether the camera in use faces the user; its preview is shown mirrored. */
    var frontCamera by mutableStateOf(true)
        private set

    /** No extra constraints: the added tracks decide the media sections of offer and answer. */
    val offerAnswerConstraints = MediaConstraints()

    /** One EGL context for the process: codecs, camera and every renderer share it. */
    private val eglBase: EglBase by lazy { EglBase.create() }
    val eglBaseContext: EglBase.Context get() = eglBase.eglBaseContext

    // Die Bibliothek wird einmal initialisiert, bevor die Factory entsteht.
    private fun factory(context: Context): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBaseContext))
            .createPeerConnectionFactory()
    }.also { factory = it }

    /** Opens microphone (and camera for [video]) and switches audio to call mode. */
    @Synchronized
    fun startLocalMedia(context: Context, video: Boolean) {
        stopLocalMedia()
        val f = factory(context)
        audioSource = f.createAudioSource(MediaConstraints()).also { localAudioTrack = f.createAudioTrack("audio0", it) }
        if (video) {
            val source = f.createVideoSource(false).also { videoSource = it; localVideoTrack = f.createVideoTrack("video0", it) }
            // Front camera first; a device without one takes its first camera, one without any
            // sends an empty video track.
            val cameras = Camera2Enumerator(context)
            val names = cameras.deviceNames
            val name = names.firstOrNull { cameras.isFrontFacing(it) } ?: names.firstOrNull()
            if (name != null) {
                frontCamera = cameras.isFrontFacing(name)
                // Frames reach the source through a texture helper on the shared EGL context.
                val helper = SurfaceTextureHelper.create("ZenronexCapture", eglBaseContext).also { textureHelper = it }
                capturer = cameras.createCapturer(name, null).also {
                    it.initialize(helper, context, source.capturerObserver)
                    it.startCapture(1280, 720, 30)
                }
            }
        }
        // Video calls go to the loudspeaker, voice calls to the earpiece.
        audioManager = context.getSystemService(AudioManager::class.java)?.also { am ->
            savedAudioMode = am.mode
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = video
        }
    }

    /** Releases camera, tracks and sources and restores the audio mode. Safe to call twice. */
    @Synchronized
    fun stopLocalMedia() {
        capturer?.let { it.stopCapture(); it.dispose() }
        capturer = null
        textureHelper?.dispose(); textureHelper = null
        localVideoTrack?.dispose(); localVideoTrack = null
        localAudioTrack?.dispose(); localAudioTrack = null
        videoSource?.dispose(); videoSource = null
        audioSource?.dispose(); audioSource = null
        audioManager?.let { am ->
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = false
            am.mode = savedAudioMode
        }
        audioManager = null
    }

    /** One connection with the server's STUN/TURN list; null before startLocalMedia or when the factory refuses it. */
    fun buildPeerConnection(iceServers: List<IceServerConfig>, observer: PeerConnection.Observer): PeerConnection? {
        val servers = iceServers.map { s ->
            PeerConnection.IceServer.builder(s.urls).apply {
                s.username?.let { setUsername(it) }
                s.credential?.let { setPassword(it) }
            }.createIceServer()
        }
        return factory?.createPeerConnection(servers, observer)
    }

    fun iceCandidate(sdpMid: String, sdpMLineIndex: Int, sdp: String): IceCandidate = IceCandidate(sdpMid, sdpMLineIndex, sdp)

    fun setMicEnabled(on: Boolean) { localAudioTrack?.setEnabled(on) }

    /** A camera switched off also stops capturing. */
    @Synchronized
    fun setCamEnabled(on: Boolean) {
        localVideoTrack?.setEnabled(on)
        capturer?.let { if (on) it.startCapture(1280, 720, 30) else it.stopCapture() }
    }

    /** Moves to the device's next camera. */
    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) { frontCamera = isFrontCamera }
            override fun onCameraSwitchError(errorDescription: String?) { Log.w(TAG, "switchCamera: $errorDescription") }
        })
    }
}
