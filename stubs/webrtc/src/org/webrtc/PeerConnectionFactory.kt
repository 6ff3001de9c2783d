/*
 * Stand-in for the real org.webrtc library, which no package registry serves. It has only the
 * members the app calls. It negotiates (SDP text, ICE candidates, connection state) but renders
 * and sends no media.
 */
package org.webrtc

import android.content.Context

/** Makes peer connections, sources and local tracks. */
class PeerConnectionFactory private constructor() {

    /** What initialize() is given; the stand-in loads no native library. */
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(encoderFactory: VideoEncoderFactory): Builder = this
        fun setVideoDecoderFactory(decoderFactory: VideoDecoderFactory): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    /** The stand-in gathers only a host candidate, so it contacts none of the [iceServers]. */
    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder(): Builder = Builder()
    }
}

/** Chooses the video encoders (type only). */
interface VideoEncoderFactory

/** Chooses the video decoders (type only). */
interface VideoDecoderFactory

/** The device's video encoders on the shared EGL context; the stand-in encodes nothing. */
class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory

/** The device's video decoders on the shared EGL context; the stand-in decodes nothing. */
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

/** The OpenGL ES context that codecs, capturer and renderers share; the stand-in opens none. */
interface EglBase {
    /** The handle the others are given to share the context. */
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}
