package com.zenronex.app.call

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.IceServerConfig
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Zentrale Anruf-Steuerung (Singleton). Haelt den globalen CallUiState, baut die
 * Mesh-Verbindungen auf und leitet Call-Signale ueber das ChatRepository.
 */
object CallManager : PeerLinkListener {

    private const val TAG = "ZenronexCall"

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    private lateinit var appContext: Context
    private var selfId: String = ""

    /** Ob gerade ein aktiver (nicht beendeter) Anruf besteht. */
    fun isBusy(): Boolean = _state.value.phase !in listOf(CallPhase.IDLE, CallPhase.ENDED)

    /** Wann der letzte Anruf endete (elapsedRealtime). */
    @Volatile var lastCallEndedAt: Long = 0L
        private set

    // --- Session-State ---
    private var callId = ""
    private var isVideo = false
    private var isGroup = false
    private var initiatorId = ""
    private var logChatId = ""
    private var logPeerId = ""
    private var logged = false          // Verlaufseintrag nur einmal pro Anruf
    private val fullRoster = mutableSetOf<String>()   // alle Teilnehmer (inkl. self)
    private val activePeers = mutableSetOf<String>()  // andere, die bestaetigt beigetreten sind
    private val links = mutableMapOf<String, PeerLink>()
    private val remoteVideo = mutableMapOf<String, VideoTrack>()
    private val connectedPeers = mutableSetOf<String>()

    private var iceServers: List<IceServerConfig> = emptyList()
    @Volatile private var iceReady = false
    private var selfActive = false
    private val earlyBuffer = mutableListOf<Pair<String, JSONObject>>()

    // Signale, die ankamen, bevor TURN/ICE-Konfig fertig war, werden hier gepuffert
    // und danach erst abgearbeitet (in genau der gepufferten Reihenfolge).
    private val pendingConnects = mutableSetOf<String>()
    private val pendingOffers = mutableMapOf<String, String>()      // peerId -> SDP (wg. dem Puffern)
    private val pendingIce = mutableMapOf<String, MutableList<IceCandidate>>()

    // ---------- Outgoing ----------

    @Synchronized
    fun startCall(context: Context, chatId: String, memberIds: List<String>, group: Boolean, video: Boolean) {
        // ENDED counts as not busy, so a new call may start before clearEnded.
        if (isBusy()) return
        appContext = context.applicationContext
        selfId = RegistrationStore.currentUserId(appContext) ?: return
        // Self and duplicate ids are removed. With nobody left, no call is started.
        val others = memberIds.filter { it != selfId }.distinct()
        if (others.isEmpty()) return

        resetSession(); clearEnded()   // nothing of an ended call (toggles, start time) carries over
        callId = UUID.randomUUID().toString()
        isVideo = video; isGroup = group
        initiatorId = selfId
        logChatId = chatId
        logPeerId = others.first()
        fullRoster += selfId
        fullRoster += others
        selfActive = true
        WebRtcCore.startLocalMedia(appContext, video)
        fetchIceServers()

        // Roster ohne uns; Eingeladene ergaenzen den Absender selbst.
        val myName = repo().myDisplayName()
        val rosterArr = JSONArray().apply { others.forEach { put(it) } }
        others.forEach { to ->
            send(to) { o ->
                o.put("kind", "call-invite")
                o.put("callId", callId)
                o.put("media", if (video) "video" else "audio")
                o.put("roster", rosterArr)
                o.put("sn", myName)
                // The receiver adds "g:" back onto gid to rebuild the chat id.
                if (group) o.put("gid", chatId.removePrefix("g:"))
                o.put("sentAt", System.currentTimeMillis())
            }
        }
        publish(CallPhase.OUTGOING, peerName = displayName(others.first()))
    }

    // ---------- Incoming ----------

    @Synchronized
    private fun onInvite(context: Context, fromId: String, json: JSONObject) {
        appContext = context.applicationContext
        selfId = RegistrationStore.currentUserId(appContext) ?: return
        val sentAt = json.optLong("sentAt", 0L)
        // A missing sentAt reads as 0, so such an invite always counts as stale. The check
        // compares the sender's wall clock with ours.
        if (System.currentTimeMillis() - sentAt > 60_000) return   // veraltet
        if (isBusy()) {   // ausgelastet -> automatisch besetzt melden, kein Klingeln
            send(fromId) { it.put("kind", "call-busy"); it.put("callId", json.optString("callId")) }
            return
        }
        resetSession(); clearEnded()
        callId = json.optString("callId")
        isVideo = json.optString("media") == "video"
        initiatorId = fromId
        activePeers += fromId   // the caller is in the call while it rings here
        val rosterArr = json.optJSONArray("roster") ?: JSONArray()
        fullRoster += selfId
        fullRoster += fromId
        for (i in 0 until rosterArr.length()) fullRoster += rosterArr.getString(i)
        // The sender leaves itself out of the roster, so a 1:1 invite gives {self, caller} of size
        // 2. One extra member makes it a group.
        isGroup = fullRoster.size > 2
        logPeerId = fromId
        // Group invites are logged under "g:"+gid. Otherwise they are logged under the caller's
        // id.
        logChatId = json.optString("gid").takeIf { it.isNotBlank() }?.let { "g:$it" } ?: fromId
        val name = json.optString("sn").takeIf { it.isNotBlank() } ?: displayName(fromId)
        publish(CallPhase.INCOMING, peerName = name)
    }

    /**
     * Only valid while ringing. Repeated taps after that do nothing.
     */
    @Synchronized
    fun accept(context: Context) {
        if (_state.value.phase != CallPhase.INCOMING) return
        appContext = context.applicationContext
        WebRtcCore.startLocalMedia(appContext, isVideo)
        fetchIceServers()
        selfActive = true
        // accept an ALLE signalisieren.
        peers().forEach { p -> send(p) { it.put("kind", "call-accept"); it.put("callId", callId); it.put("sentAt", System.currentTimeMillis()) } }
        // The initiator and the invitees whose call-accept came while ringing are connected now.
        // Later invitees are connected when their call-accept reaches onAccept.
        activePeers += initiatorId
        activePeers.toList().forEach { maybeConnect(it) }
        // Gepuffertes Mesh-Signal nachlaufen lassen.
        val buffered = earlyBuffer.toList(); earlyBuffer.clear()
        buffered.forEach { (from, o) -> onSignal(appContext, from, o) }
        publish(CallPhase.ACTIVE, startedAtMs = System.currentTimeMillis())
    }

    @Synchronized
    fun decline(context: Context) {
        peers().forEach { p -> send(p) { it.put("kind", "call-decline"); it.put("callId", callId) } }
        endCall()
    }

    @Synchronized
    fun hangup(context: Context) {
        peers().forEach { p -> send(p) { it.put("kind", "call-leave"); it.put("callId", callId) } }
        endCall()
    }

    // ---------- Signale ----------

    @Synchronized
    fun onSignal(context: Context, fromId: String, json: JSONObject) {
        val kind = json.optString("kind")
        if (kind == "call-invite") { onInvite(context, fromId, json); return }
        // Drops signals from other calls. With no session, callId is empty, so every non-invite
        // signal is ignored.
        if (json.optString("callId") != callId || callId.isEmpty()) return
        when (kind) {
            "call-accept" -> onAccept(fromId)
            "call-offer" -> if (selfActive) onOffer(fromId, json) else earlyBuffer += fromId to json
            "call-answer" -> links[fromId]?.onRemoteAnswer(json.optString("sdp"))
            "call-ice" -> if (selfActive) addIce(fromId, json) else earlyBuffer += fromId to json
            "call-decline", "call-busy", "call-leave" -> onPeerGone(fromId)
        }
    }

    private fun onAccept(fromId: String) {
        activePeers += fromId
        // Only the first accept starts the timer. Later accepts see ACTIVE and keep startedAtMs.
        if (_state.value.phase == CallPhase.OUTGOING) publish(CallPhase.ACTIVE, startedAtMs = System.currentTimeMillis())
        // Sobald ich selbst laeuft: tritt der Peer bei, baue ich (falls ich can-Offerer bin) den Link auf.
        if (selfActive) maybeConnect(fromId)
    }

    private fun onOffer(fromId: String, json: JSONObject) {
        activePeers += fromId
        val sdp = json.optString("sdp")
        // TURN/ICE noch nicht da -> Offer bis nach fetchIceServers() zurueckstellen, sonst
        // bekaeme die neue Verbindung eine leere iceServers-Liste.
        if (!iceReady) { pendingOffers[fromId] = sdp; return }
        applyOffer(fromId, sdp)
    }

    /** Legt die PeerConnection fuer ein eingehendes Offer an und verarbeitet es (Angeboter-Seite wartet auf ANSWER). */
    private fun applyOffer(fromId: String, sdp: String) {
        // getOrPut reuses an existing link. Queued candidates are handed to the link before the
        // offer is applied.
        val link = links.getOrPut(fromId) { newLink(fromId, isOfferer = false) }
        drainPendingIce(fromId)
        link.onRemoteOffer(sdp)
        refreshParticipants()
    }

    private fun addIce(fromId: String, json: JSONObject) {
        val c = WebRtcCore.iceCandidate(json.optString("mid"), json.optInt("mline"), json.optString("cand"))
        val link = links[fromId]
        if (link != null) {
            link.addRemoteIce(c)
        } else {
            // Candidates for a peer with no link yet are kept in arrival order until
            // drainPendingIce.
            pendingIce.getOrPut(fromId) { mutableListOf() } += c
        }
    }

    /** Spielt gepufferte ICE-Kandidaten fuer einen gerade erstellten Link ab (Ankunftsreihenfolge). */
    private fun drainPendingIce(peer: String) {
        val link = links[peer] ?: return
        pendingIce.remove(peer)?.forEach { link.addRemoteIce(it) }
    }

    private fun onPeerGone(fromId: String) {
        activePeers.remove(fromId)
        connectedPeers.remove(fromId); remoteVideo.remove(fromId)
        pendingOffers.remove(fromId); pendingIce.remove(fromId); pendingConnects.remove(fromId)
        links.remove(fromId)?.close()
        // While this phone calls out, an invitee who declines drops out; the others still ring.
        if (_state.value.phase == CallPhase.OUTGOING) fullRoster -= fromId
        // The call ends only when no peer remains active or ringing and no link is left open.
        if (activePeers.isEmpty() && links.isEmpty() && (_state.value.phase != CallPhase.OUTGOING || peers().isEmpty())) endCall() else refreshParticipants()
    }

    /** can-Offerer-Regel + Racing-Schutz: wer die niedrigere Kennung traegt, bietet an. */
    private fun maybeConnect(peer: String) {
        // Skips self, and any peer that already has a link.
        if (peer == selfId || links.containsKey(peer)) return
        // TURN/ICE noch nicht da: Verbindungsaufbau bis nach fetchIceServers() zurueckstellen.
        if (!iceReady) { pendingConnects += peer; return }
        // String comparison decides the offerer, so each pair has exactly one offering side and
        // both never offer at once. With ids "a1" and "b2", "a1" offers and "b2" waits for that
        // offer.
        if (selfId < peer) {
            val link = newLink(peer, isOfferer = true)
            links[peer] = link
            drainPendingIce(peer)   // falls Signale von diesem Peer auch schon vor dem Ready-Gate ankamen
            link.start()
        }
        // Nachzuegler (selfId > peer) wartet passiv auf dessen Offer.
        refreshParticipants()
    }

    /**
     * The link captures iceServers when it is created, which is why creation is held back until
     * onIceReady.
     */
    private fun newLink(peer: String, isOfferer: Boolean) =
        PeerLink(peer, iceServers, isOfferer, this)

    // ---------- PeerLinkListener ----------

    override fun onLocalSdp(peerId: String, sdp: SessionDescription) {
        val kind = if (sdp.type == SessionDescription.Type.OFFER) "call-offer" else "call-answer"
        send(peerId) { it.put("kind", kind); it.put("callId", callId); it.put("sdp", sdp.description) }
    }

    override fun onLocalIce(peerId: String, candidate: IceCandidate) {
        send(peerId) {
            it.put("kind", "call-ice"); it.put("callId", callId)
            it.put("mid", candidate.sdpMid); it.put("mline", candidate.sdpMLineIndex); it.put("cand", candidate.sdp)
        }
    }

    @Synchronized
    override fun onRemoteVideoTrack(peerId: String, track: VideoTrack) {
        remoteVideo[peerId] = track
        refreshParticipants()
    }

    @Synchronized
    override fun onConnectionState(peerId: String, state: PeerConnection.PeerConnectionState) {
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> connectedPeers += peerId
            // A brief loss: the connection may still recover, else it turns FAILED.
            PeerConnection.PeerConnectionState.DISCONNECTED -> connectedPeers -= peerId
            PeerConnection.PeerConnectionState.FAILED,
            PeerConnection.PeerConnectionState.CLOSED -> {
                connectedPeers -= peerId
                // A 1:1 call ends when the connection is lost. The return skips the refresh
                // because endCall has already published ENDED. In a group, the peer stays listed
                // as not connected.
                if (!isGroup) { endCall(); return }   // 1:1 bei Verbindungsverlust beenden
            }
            else -> {}
        }
        refreshParticipants()
    }

    // ---------- Steuerung waehrend des Anrufs ----------

    fun toggleMic() { val on = !_state.value.micEnabled; WebRtcCore.setMicEnabled(on); _state.value = _state.value.copy(micEnabled = on) }
    fun toggleCam() { val on = !_state.value.camEnabled; WebRtcCore.setCamEnabled(on); _state.value = _state.value.copy(camEnabled = on) }
    fun switchCamera() = WebRtcCore.switchCamera()

    // ---------- Helfer ----------

    private fun peers(): Set<String> = fullRoster - selfId

    private fun fetchIceServers() {
        scope.launch {
            // On failure the list is empty, but the state is still marked ready so that buffered
            // work goes on without TURN.
            val servers = runCatching { ZenronexApi.turnConfig(RegistrationStore.authToken(appContext)) }
                .onFailure { Log.w(TAG, "TURN-Config: ${it.message}") }.getOrDefault(emptyList())
            onIceReady(servers)
        }
    }

    /** Feuert alles ab, was auf die TURN/ICE-Konfig gewartet hat — in der gepufferten Reihenfolge. */
    @Synchronized
    private fun onIceReady(servers: List<IceServerConfig>) {
        iceServers = servers
        // Set before draining, so the maybeConnect and applyOffer calls below, and any later ones,
        // act at once instead of queuing again.
        iceReady = true
        // Waiting connects run before waiting offers. Each list is copied and cleared before the
        // loop, so it is not changed while it is being walked.
        pendingConnects.toList().also { pendingConnects.clear() }.forEach { maybeConnect(it) }
        pendingOffers.toMap().also { pendingOffers.clear() }.forEach { (from, sdp) -> applyOffer(from, sdp) }
    }

    private fun send(peerId: String, build: (JSONObject) -> Unit) {
        // The JSON is built right away on the caller's thread, so callId is captured before the
        // endCall in decline/hangup resets it. The send runs in the background, and failures are
        // ignored.
        val o = JSONObject().also(build)
        scope.launch { runCatching { repo().sendCallSignal(peerId, o) } }
    }

    private fun repo(): ChatRepository = ChatRepository.get(appContext)
    private fun displayName(id: String): String = runCatching { repo().contactName(id) }.getOrDefault(id)

    private fun refreshParticipants() {
        // Self is never listed as a participant.
        val parts = peers().map { CallParticipant(it, displayName(it), it in connectedPeers, remoteVideo[it]) }
        _state.value = _state.value.copy(participants = parts, localVideo = WebRtcCore.localVideoTrack)
    }

    private fun publish(phase: CallPhase, peerName: String = _state.value.peerName, startedAtMs: Long = _state.value.startedAtMs) {
        val parts = peers().map { CallParticipant(it, displayName(it), it in connectedPeers, remoteVideo[it]) }
        _state.value = _state.value.copy(
            phase = phase, callId = callId, isVideo = isVideo, isGroup = isGroup,
            peerName = peerName, participants = parts, localVideo = WebRtcCore.localVideoTrack,
            startedAtMs = startedAtMs
        )
    }

    private fun endCall() {
        // Must run before resetSession, because it reads the session fields.
        writeCallLog()
        links.values.forEach { it.close() }; links.clear()
        WebRtcCore.stopLocalMedia()
        lastCallEndedAt = SystemClock.elapsedRealtime()
        // The other state fields are kept for display until clearEnded.
        _state.value = _state.value.copy(phase = CallPhase.ENDED)
        resetSession()
    }

    /** Schreibt pro Anruf genau einen Verlaufseintrag (verpasst/angenommen + Dauer). */
    private fun writeCallLog() {
        // logged makes sure there is one entry per call. An empty logChatId means there is no
        // session to log.
        if (logged || logChatId.isEmpty()) return
        logged = true
        val started = _state.value.startedAtMs
        // startedAtMs is only set when the call becomes ACTIVE. A value of 0 means the call was
        // never accepted.
        val accepted = started > 0
        val incoming = initiatorId.isNotEmpty() && initiatorId != selfId
        // Only an incoming, unaccepted call is missed. Outgoing calls never are, and their
        // duration is 0 if nobody answered.
        val missed = incoming && !accepted
        val durationMs = if (accepted) System.currentTimeMillis() - started else 0L
        val chat = logChatId; val peer = logPeerId; val vid = isVideo
        scope.launch { runCatching { repo().logCall(chat, peer, vid, incoming, missed, durationMs) } }
    }

    private fun resetSession() {
        callId = ""; isVideo = false; isGroup = false; initiatorId = ""
        logChatId = ""; logPeerId = ""; logged = false
        fullRoster.clear(); activePeers.clear(); connectedPeers.clear(); remoteVideo.clear()
        earlyBuffer.clear(); selfActive = false; iceReady = false
        pendingConnects.clear(); pendingOffers.clear(); pendingIce.clear()
    }

    /** Setzt den Zustand nach einem beendeten Anruf wieder zurueck. */
    fun clearEnded() { if (_state.value.phase == CallPhase.ENDED) _state.value = CallUiState() }
}
