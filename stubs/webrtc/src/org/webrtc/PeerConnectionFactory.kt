/*
 * Stand-in for the real org.webrtc library, which no package registry serves. It has only the
 * members the app calls. It negotiates (SDP text, ICE candidates, connection state) but renders
 * and sends no media.
 */
package org.webrtc

/** Makes peer connections, sources and local tracks. */
class PeerConnectionFactory private constructor() {

    class Builder internal constructor() {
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
        @JvmStatic fun builder(): Builder = Builder()
    }
}
