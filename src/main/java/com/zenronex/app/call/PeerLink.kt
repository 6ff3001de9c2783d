/*
 * Wraps one WebRTC peer connection and drives its offer/answer exchange. The constructor builds
 * the connection and attaches WebRtcCore's shared local audio and video tracks. start() sends an
 * offer only on the offerer side; the other side waits for onRemoteOffer. Each local description
 * is set first and then reported to the listener, which also receives local ICE, remote video
 * tracks and connection states. Remote ICE that arrives before a remote description is queued and
 * replayed once one is set.
 */
package com.zenronex.app.call

import android.util.Log
import com.zenronex.app.data.IceServerConfig
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * One WebRTC PeerConnection to a single participant. All links share the
 * local tracks of WebRtcCore.
 */
class PeerLink(
    val peerId: String,
    iceServers: List<IceServerConfig>,
    private val isOfferer: Boolean,
    private val listener: PeerLinkListener,
) {
    /**
     * Becomes true only after setRemoteDescription succeeds and is never reset.
     */
    private var remoteDescriptionSet = false
    private val pendingRemoteIce = ArrayList<IceCandidate>()

    /**
     * This may be null if WebRtcCore builds no connection; every use is null-safe, so calls on
     * such a link do nothing.
     */
    private val connection: PeerConnection? =
        WebRtcCore.buildPeerConnection(iceServers, object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}

            override fun onIceCandidate(candidate: IceCandidate) {
                listener.onLocalIce(peerId, candidate)
            }

            // Fires per remote track; only video tracks are passed on.
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                val track = receiver.track()
                if (track is VideoTrack) listener.onRemoteVideoTrack(peerId, track)
                // Remote audio plays automatically through the AudioTrack.
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                listener.onConnectionState(peerId, newState)
            }
        })

    /**
     * Runs after the connection initializer because it is declared below it. Tracks that are null
     * in WebRtcCore are skipped.
     */
    init {
        // Attach the shared local tracks to this connection. They are not disposed
        // when the PeerLink closes.
        val streamIds = listOf("zenronex_stream")
        WebRtcCore.localAudioTrack?.let { connection?.addTrack(it, streamIds) }
        WebRtcCore.localVideoTrack?.let { connection?.addTrack(it, streamIds) }
    }

    /** Start the offer side (or wait for a remote offer when not offerer). */
    fun start() {
        if (isOfferer) createOffer()
    }

    private fun createOffer() {
        // On success the offer is set as the local description and then sent; a failure is only
        // logged.
        connection?.createOffer(sdpCreated { sdp -> setLocalAndSend(sdp) }, WebRtcCore.offerAnswerConstraints)
    }

    fun onRemoteOffer(sdp: String) {
        // The answer is created only after the remote offer is set, and queued ICE is applied
        // before that.
        connection?.setRemoteDescription(setDone {
            remoteDescriptionSet = true
            drainPendingIce()
            connection?.createAnswer(sdpCreated { answer ->
                setLocalAndSend(answer)
            }, WebRtcCore.offerAnswerConstraints)
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun onRemoteAnswer(sdp: String) {
        connection?.setRemoteDescription(setDone {
            remoteDescriptionSet = true
            drainPendingIce()
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /** Buffer remote ICE until the remote description is set. */
    fun addRemoteIce(candidate: IceCandidate) {
        // For example, two candidates that arrive before the answer is set are queued, then added
        // in arrival order by drainPendingIce.
        if (remoteDescriptionSet) connection?.addIceCandidate(candidate)
        else pendingRemoteIce.add(candidate)
    }

    private fun drainPendingIce() {
        pendingRemoteIce.forEach { connection?.addIceCandidate(it) }
        // Clearing the queue stops a later remote description from adding the same candidates
        // again.
        pendingRemoteIce.clear()
    }

    private fun setLocalAndSend(sdp: SessionDescription) {
        // The listener receives the description only once setLocalDescription succeeds.
        connection?.setLocalDescription(setDone { listener.onLocalSdp(peerId, sdp) }, sdp)
    }

    fun close() {
        // Exceptions from dispose are swallowed. The shared local tracks remain owned by
        // WebRtcCore.
        runCatching { connection?.dispose() }
    }

    /**
     * Observer for create calls: it forwards the description on success, logs failures and ignores
     * the set callbacks.
     */
    private fun sdpCreated(onOk: (SessionDescription) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onOk(sdp)
        override fun onCreateFailure(error: String?) { Log.w(TAG, "createSdp: $error") }
        override fun onSetSuccess() {}
        override fun onSetFailure(error: String?) {}
    }

    /**
     * Observer for set calls: it runs onOk on success, logs failures and ignores the create
     * callbacks.
     */
    private fun setDone(onOk: () -> Unit) = object : SdpObserver {
        override fun onSetSuccess() = onOk()
        override fun onSetFailure(error: String?) { Log.w(TAG, "setSdp: $error") }
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onCreateFailure(error: String?) {}
    }

    private companion object { const val TAG = "ZenronexPeerLink" }
}
