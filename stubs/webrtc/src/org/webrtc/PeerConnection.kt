/*
 * Stand-in for the real org.webrtc library, which no package registry serves. It has only the
 * members the app calls. It negotiates for real between two app instances (SDP text built from
 * the added tracks, one host ICE candidate per connection, connection state) but renders and
 * sends no media. Observers are answered on the calling thread.
 */
package org.webrtc

import kotlin.random.Random

/**
 * One connection to a remote peer. It goes CONNECTED once its local and remote descriptions are
 * set and a remote candidate was added; dispose() closes it.
 */
class PeerConnection internal constructor(private val events: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    /**
     * These enums have fewer values than the real ones: there are no PRANSWER signaling states and
     * no COMPLETED, FAILED or DISCONNECTED ICE connection states.
     */
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        fun onConnectionChange(newState: PeerConnectionState) {}
    }

    /** A STUN/TURN server; the stand-in gathers only a host candidate. */
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    /** What the stand-in reads of one "m=" section. */
    private class Section(val kind: String, val mid: String, val direction: String, val msid: String?)

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sessionVersion = 1
    private val iceUfrag = randomToken(4)
    private val icePwd = randomToken(24)
    private val senders = ArrayList<Pair<MediaStreamTrack, String>>()
    private val remoteTracks = LinkedHashMap<String, MediaStreamTrack>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var signalingState = SignalingState.STABLE
    private var connectionState = PeerConnectionState.NEW
    private var gathered = false
    private var remoteCandidateAdded = false

    /** Sends [track] in a media section of its own, in the stream [streamIds].first(). */
    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        // Unlike the real library, whose addTrack returns an RtpSender and triggers
        // onRenegotiationNeeded, this one returns nothing and calls no observer; any stream ids
        // after the first are dropped.
        senders += track to (streamIds.firstOrNull() ?: "-")
    }

    @Synchronized
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed()) return observer.onCreateFailure("PeerConnection is closed.")
        val sections = senders.mapIndexed { i, (track, stream) -> Section(track.kind(), "$i", "sendrecv", "$stream ${track.id()}") }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, buildSdp(sections, "actpass")))
    }

    /** Answers the remote offer section by section with the local tracks of the same kind. */
    @Synchronized
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (closed() || offer == null || offer.type != SessionDescription.Type.OFFER) {
            return observer.onCreateFailure("createAnswer needs a remote offer.")
        }
        val unused = senders.toMutableList()
        val sections = parse(offer.description).map { r ->
            val sender = unused.firstOrNull { it.first.kind() == r.kind }?.also { unused.remove(it) }
            val send = sender != null && r.direction in setOf("sendrecv", "recvonly")
            val recv = r.direction in setOf("sendrecv", "sendonly")
            val dir = when { send && recv -> "sendrecv"; send -> "sendonly"; recv -> "recvonly"; else -> "inactive" }
            Section(r.kind, r.mid, dir, sender?.takeIf { send }?.let { (track, stream) -> "$stream ${track.id()}" })
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, buildSdp(sections, "active")))
    }

    @Synchronized
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        val next = when {
            closed() -> null
            sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
            sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
            else -> null
        } ?: return observer.onSetFailure("Called in wrong state: $signalingState")
        localDescription = sdp
        changeSignaling(next)
        observer.onSetSuccess()
        gatherCandidate(sdp)
        maybeConnect()
    }

    @Synchronized
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val next = when {
            closed() -> null
            // Only the leading v=0 is checked here. The real library parses the whole description
            // and fails on a malformed line, while this parse skips any line it does not know.
            !sdp.description.startsWith("v=0") -> return observer.onSetFailure("Failed to parse SessionDescription.")
            sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE -> SignalingState.HAVE_REMOTE_OFFER
            sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> null
        } ?: return observer.onSetFailure("Called in wrong state: $signalingState")
        remoteDescription = sdp
        changeSignaling(next)
        // Each section the remote side sends on yields one remote track.
        for (s in parse(sdp.description)) {
            if (s.msid == null || s.direction !in setOf("sendrecv", "sendonly") || s.mid in remoteTracks) continue
            val id = s.msid.substringAfter(' ')
            val track = if (s.kind == "video") VideoTrack(id) else AudioTrack(id)
            remoteTracks[s.mid] = track
            events.onAddTrack(RtpReceiver(track), arrayOf(MediaStream()))
        }
        observer.onSetSuccess()
        maybeConnect()
    }

    /** Returns false when no remote description is set yet or the line is no candidate. */
    @Synchronized
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed() || remoteDescription == null || !candidate.sdp.startsWith("candidate:")) return false
        remoteCandidateAdded = true
        maybeConnect()
        return true
    }

    /** Closes the connection (reported as CLOSED) and frees its remote tracks. */
    @Synchronized
    fun dispose() {
        if (closed()) return
        changeSignaling(SignalingState.CLOSED)
        events.onIceConnectionChange(IceConnectionState.CLOSED)
        connectionState = PeerConnectionState.CLOSED
        events.onConnectionChange(PeerConnectionState.CLOSED)
        remoteTracks.values.forEach { it.dispose() }
        remoteTracks.clear()
    }

    private fun closed() = connectionState == PeerConnectionState.CLOSED

    private fun changeSignaling(state: SignalingState) {
        signalingState = state
        events.onSignalingChange(state)
    }

    /** One host candidate for the first (bundled) media section, after the first local description. */
    private fun gatherCandidate(sdp: SessionDescription) {
        if (gathered) return
        gathered = true
        events.onIceGatheringChange(IceGatheringState.GATHERING)
        val mid = parse(sdp.description).firstOrNull()?.mid ?: "0"
        val port = Random.nextInt(49152, 65536)
        events.onIceCandidate(
            IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $iceUfrag")
        )
        events.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun maybeConnect() {
        if (connectionState != PeerConnectionState.NEW || localDescription == null ||
            signalingState != SignalingState.STABLE || !remoteCandidateAdded
        ) return
        // No connectivity check runs here. Once both descriptions are set and one remote candidate
        // has been added, the connection moves straight through CHECKING to CONNECTED, whatever
        // address that candidate names. The real library probes candidate pairs and can end in
        // FAILED, which this stub never reports.
        events.onIceConnectionChange(IceConnectionState.CHECKING)
        connectionState = PeerConnectionState.CONNECTING
        events.onConnectionChange(PeerConnectionState.CONNECTING)
        events.onIceConnectionChange(IceConnectionState.CONNECTED)
        connectionState = PeerConnectionState.CONNECTED
        events.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun buildSdp(sections: List<Section>, setup: String): String = buildString {
        append("v=0\r\no=- $sessionId ${sessionVersion++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        if (sections.isNotEmpty()) append("a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}\r\n")
        for (s in sections) {
            val (pt, codec) = if (s.kind == "video") "96" to "VP8/90000" else "111" to "opus/48000/2"
            append("m=${s.kind} 9 UDP/TLS/RTP/SAVPF $pt\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:$iceUfrag\r\na=ice-pwd:$icePwd\r\na=setup:$setup\r\n")
            append("a=mid:${s.mid}\r\na=${s.direction}\r\n")
            s.msid?.let { append("a=msid:$it\r\n") }
            append("a=rtcp-mux\r\na=rtpmap:$pt $codec\r\n")
        }
    }

    private fun parse(sdp: String): List<Section> {
        val out = ArrayList<Section>()
        var kind: String? = null
        var mid = ""; var dir = "sendrecv"; var msid: String? = null
        fun flush() { kind?.let { out += Section(it, mid, dir, msid) } }
        for (line in sdp.lines().map { it.trim() }) {
            when {
                line.startsWith("m=") -> {
                    flush()
                    kind = line.substring(2).substringBefore(' '); mid = "${out.size}"; dir = "sendrecv"; msid = null
                }
                line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                line.startsWith("a=msid:") -> msid = line.removePrefix("a=msid:")
                line in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") -> dir = line.removePrefix("a=")
            }
        }
        flush()
        return out
    }

    private companion object {
        fun randomToken(n: Int): String =
            (1..n).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[Random.nextInt(62)] }.joinToString("")
    }
}
