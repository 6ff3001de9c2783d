package com.zenronex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenronex.app.call.CallManager
import com.zenronex.app.call.CallParticipant
import com.zenronex.app.call.CallPhase
import com.zenronex.app.call.CallService
import com.zenronex.app.call.CallUiState
import com.zenronex.app.call.WebRtcCore
import com.zenronex.app.ui.VideoRendererDisposable
import com.zenronex.app.ui.callPermissions
import com.zenronex.app.ui.components.Avatar
import com.zenronex.app.ui.formatDuration
import com.zenronex.app.ui.theme.ZenronexDanger
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.ZenronexTheme
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Klingel- und Anrufbildschirm. Folgt CallManager.state: eingehend, ausgehend, aktiv;
 * ein beendeter Anruf schliesst die Activity.
 */
class CallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ZenronexTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val state by CallManager.state.collectAsState()
                    LaunchedEffect(state.phase) {
                        if (state.phase == CallPhase.ENDED || state.phase == CallPhase.IDLE) {
                            CallManager.clearEnded()
                            finish()
                        }
                    }
                    when (state.phase) {
                        CallPhase.INCOMING -> IncomingCall(state)
                        CallPhase.OUTGOING -> OutgoingCall(state)
                        CallPhase.ACTIVE -> ActiveCall(state)
                        else -> {}
                    }
                }
            }
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, CallActivity::class.java)
            // Started from a service or the application context it needs a task of its own.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

/** Title of the call: the other person, or "Gruppenanruf". */
private fun callTitle(state: CallUiState) = if (state.isGroup) "Gruppenanruf" else state.peerName

@Composable
private fun IncomingCall(state: CallUiState) {
    val context = LocalContext.current
    val perms = callPermissions(state.isVideo)
    var denied by remember { mutableStateOf(false) }
    // The call service needs the microphone (and for video the camera) granted.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (perms.all { result[it] == true }) {
            CallManager.accept(context)
            CallService.start(context)
        } else {
            denied = true
        }
    }
    CallColumn {
        Avatar(state.peerName, size = 96.dp)
        Spacer(Modifier.height(16.dp))
        Text(state.peerName, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(
            when {
                state.isGroup && state.isVideo -> "Eingehender Gruppen-Videoanruf"
                state.isGroup -> "Eingehender Gruppenanruf"
                state.isVideo -> "Eingehender Videoanruf"
                else -> "Eingehender Anruf"
            },
            color = ZenronexTextSecondary,
        )
        if (denied) {
            Spacer(Modifier.height(12.dp))
            Text(
                if (state.isVideo) "Ohne Mikrofon und Kamera kann der Anruf nicht angenommen werden."
                else "Ohne Mikrofon kann der Anruf nicht angenommen werden.",
                color = ZenronexDanger,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(40.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            CallButton("Ablehnen", ZenronexDanger) { CallManager.decline(context) }
            CallButton("Annehmen", ZenronexTeal) { denied = false; ask.launch(perms) }
        }
    }
}

@Composable
private fun OutgoingCall(state: CallUiState) {
    val context = LocalContext.current
    CallColumn {
        Avatar(callTitle(state), size = 96.dp)
        Spacer(Modifier.height(16.dp))
        Text(callTitle(state), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text("Anruf wird aufgebaut …", color = ZenronexTextSecondary)
        Spacer(Modifier.height(40.dp))
        CallButton("Auflegen", ZenronexDanger) { CallManager.hangup(context) }
    }
}

@Composable
private fun ActiveCall(state: CallUiState) {
    val context = LocalContext.current
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state.startedAtMs) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(callTitle(state), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(formatDuration(now - state.startedAtMs), color = ZenronexTextSecondary)
        Spacer(Modifier.height(12.dp))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyVerticalGrid(
                GridCells.Adaptive(120.dp),
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.participants, key = { it.userId }) { ParticipantTile(it, state.isVideo) }
            }
            // Own camera as a small picture in the corner.
            val local = state.localVideo
            if (state.isVideo && local != null && state.camEnabled) {
                VideoView(local, WebRtcCore.frontCamera, Modifier.align(Alignment.BottomEnd).width(72.dp).aspectRatio(3f / 4f))
            }
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CallButton(if (state.micEnabled) "Mikrofon aus" else "Mikrofon an", ZenronexTeal) { CallManager.toggleMic() }
            if (state.isVideo) {
                CallButton(if (state.camEnabled) "Kamera aus" else "Kamera an", ZenronexTeal) { CallManager.toggleCam() }
                CallButton("Kamera wechseln", ZenronexTeal) { CallManager.switchCamera() }
            }
            CallButton("Auflegen", ZenronexDanger) { CallManager.hangup(context) }
        }
    }
}

/** One remote member: video when it sends one, else avatar; name and connection state. */
@Composable
private fun ParticipantTile(p: CallParticipant, isVideo: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        val video = p.video
        if (isVideo && video != null) {
            VideoView(video, mirror = false, Modifier.fillMaxWidth().aspectRatio(1f))
        } else {
            Avatar(p.name, size = 72.dp)
        }
        Spacer(Modifier.height(4.dp))
        Text(p.name, fontWeight = FontWeight.Medium, maxLines = 1)
        Text(if (p.connected) "Verbunden" else "Verbindet …", color = ZenronexTextSecondary, fontSize = 13.sp)
    }
}

/** A SurfaceViewRenderer on the shared EGL context showing [track]; a new track gets a new renderer. */
@Composable
private fun VideoView(track: VideoTrack, mirror: Boolean, modifier: Modifier) {
    key(track) {
        val context = LocalContext.current
        val renderer = remember { SurfaceViewRenderer(context).apply { init(WebRtcCore.eglBaseContext, null) } }
        AndroidView(
            factory = { renderer },
            modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black),
            update = { it.setMirror(mirror) },
        )
        DisposableEffect(renderer) {
            track.addSink(renderer)
            val release = VideoRendererDisposable(renderer)
            onDispose {
                track.removeSink(renderer)
                release.dispose()
            }
        }
    }
}

@Composable
private fun CallColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) { content() }
}

@Composable
private fun CallButton(label: String, color: Color, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)) {
        Text(label)
    }
}
