/*
 * Stand-in for the real org.webrtc library, which no package registry serves. It has only the
 * members the app calls. It negotiates (SDP text, ICE candidates, connection state) but renders
 * and sends no media.
 */
package org.webrtc

/** An offer or answer as SDP text. */
class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

/** Answers createOffer/createAnswer and setLocal/RemoteDescription. */
interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

/** One ICE candidate line for the media section [sdpMid] (index [sdpMLineIndex]). */
class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
