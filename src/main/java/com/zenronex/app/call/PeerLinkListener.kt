/*
 * Callbacks from a PeerLink, each tagged with the peer id: local SDP once set, local ICE, remote
 * video tracks, connection state.
 */
package com.zenronex.app.call

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

interface PeerLinkListener {
    fun onLocalSdp(peerId: String, sdp: SessionDescription)
    fun onLocalIce(peerId: String, candidate: IceCandidate)
    fun onRemoteVideoTrack(peerId: String, track: VideoTrack)
    fun onConnectionState(peerId: String, state: PeerConnection.PeerConnectionState)
}
