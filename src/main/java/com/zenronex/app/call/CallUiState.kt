/*
 * Immutable snapshot of a call for the UI. The defaults describe no call: phase IDLE, empty id and
 * names, no participants, mic and camera on.
 */
package com.zenronex.app.call

import org.webrtc.VideoTrack

data class CallUiState(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: String = "",
    val isVideo: Boolean = false,
    val isGroup: Boolean = false,
    val peerName: String = "",
    val participants: List<CallParticipant> = emptyList(),
    /** Our own camera track for a local preview. */
    val localVideo: VideoTrack? = null,
    val micEnabled: Boolean = true,
    val camEnabled: Boolean = true,
    val startedAtMs: Long = 0L,
)
