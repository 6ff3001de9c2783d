package com.zenronex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.video.AudioConfig
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenronex.app.R
import com.zenronex.app.ui.theme.ZenronexDanger
import com.zenronex.app.ui.theme.ZenronexTeal
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vollbild-Kamera: Foto aufnehmen oder Video filmen, danach Vorschau mit „Verwenden“ oder
 * „Wiederholen“. Das fertige Medium geht an [onCaptured]; der Chat legt es in den Composer.
 */
@Composable
fun CameraCaptureScreen(onCaptured: (CapturedMedia) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val review = remember { mutableStateOf<CapturedMedia?>(null) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    // Built once; null when the device offers no camera, which then shows as an error.
    val camera = remember {
        runCatching {
            LifecycleCameraController(context).apply {
                setEnabledUseCases(CameraController.IMAGE_CAPTURE or CameraController.VIDEO_CAPTURE)
            }
        }.getOrNull()
    }
    if (camera != null) {
        DisposableEffect(camera, lifecycleOwner) {
            camera.bindToLifecycle(lifecycleOwner)
            CameraControllerDisposable(camera)
        }
    }
    DisposableEffect(Unit) { RecordingDisposable(this, recording) }

    val captured = review.value
    if (captured != null) {
        CaptureReview(captured, onUse = { onCaptured(captured) }, onRetake = { review.value = null }, onClose = onClose)
        return
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (camera != null) {
            AndroidView(
                factory = { ctx -> PreviewView(ctx).apply { controller = camera } },
                modifier = Modifier.fillMaxSize(),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("Schließen", color = Color.White) }
            Box(Modifier.weight(1f))
            if (recording.value != null) Text("● Aufnahme", color = ZenronexDanger, fontSize = 14.sp)
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val message = error.value ?: if (camera == null) "Kamera nicht verfügbar" else null
            message?.let {
                Text(
                    it, color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.background(ZenronexDanger.copy(alpha = 0.8f), CircleShape)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
            if (busy.value) CircularProgressIndicator(Modifier.padding(8.dp).size(28.dp), color = Color.White)
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                val colors = ButtonDefaults.buttonColors(containerColor = ZenronexTeal, contentColor = Color.White)
                Button(
                    onClick = { takePhoto(context, camera!!, scope, busy, error, review) },
                    enabled = camera != null && !busy.value && recording.value == null,
                    colors = colors,
                ) { Text("Foto") }
                Button(
                    onClick = { toggleVideo(context, camera!!, scope, recording, error, review) },
                    enabled = camera != null && !busy.value,
                    colors = if (recording.value != null) ButtonDefaults.buttonColors(containerColor = ZenronexDanger) else colors,
                ) { Text(if (recording.value != null) "Stopp" else "Video") }
            }
        }
    }
}

/** Vorschau der Aufnahme vor dem Übernehmen. */
@Composable
private fun CaptureReview(media: CapturedMedia, onUse: () -> Unit, onRetake: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val bitmap = remember(media) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(media) {
        bitmap.value = withContext(Dispatchers.IO) { decodePreview(media, context) }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val bmp = bitmap.value
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (bmp != null) {
                Image(bmp, contentDescription = media.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            } else {
                Text(media.name, color = Color.White, fontSize = 14.sp)
            }
            if (media.isVideo) {
                Icon(
                    painterResource(R.drawable.ic_play), contentDescription = null, tint = Color.White,
                    modifier = Modifier.size(56.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape).padding(10.dp),
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("Schließen", color = Color.White) }
            Box(Modifier.weight(1f))
            if (media.isVideo) Text(formatDuration(media.durationMs), color = Color.White, fontSize = 14.sp)
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            TextButton(onClick = onRetake) { Text("Wiederholen", color = Color.White) }
            Button(
                onClick = onUse,
                colors = ButtonDefaults.buttonColors(containerColor = ZenronexTeal, contentColor = Color.White),
            ) { Text("Verwenden") }
        }
    }
}

/** Takes a photo into a cache file; applyPhotoCapture turns it into the review item. */
private fun takePhoto(
    context: Context,
    camera: LifecycleCameraController,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    review: MutableState<CapturedMedia?>,
) {
    val file = File(context.cacheDir, "capture_${stamp()}.jpg")
    error.value = null
    busy.value = true
    val callback = object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            scope.launch { applyPhotoCapture(file, busy, error, review) }
        }

        override fun onError(exception: ImageCaptureException) {
            file.delete()
            busy.value = false
            error.value = "Foto fehlgeschlagen"
        }
    }
    // takePicture throws when the camera has not come up (yet).
    runCatching {
        camera.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(context), callback)
    }.onFailure {
        busy.value = false
        error.value = "Foto fehlgeschlagen"
    }
}

/**
 * Starts a recording into a cache file, or stops the running one. Sound is recorded only when
 * RECORD_AUDIO is granted. The Finalize event clears the recording and hands the file on.
 */
private fun toggleVideo(
    context: Context,
    camera: LifecycleCameraController,
    scope: CoroutineScope,
    recording: MutableState<Recording?>,
    error: MutableState<String?>,
    review: MutableState<CapturedMedia?>,
) {
    recording.value?.let { it.stop(); return }
    val file = File(context.cacheDir, "capture_${stamp()}.mp4")
    val withAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    val started = System.currentTimeMillis()
    error.value = null
    runCatching {
        recording.value = camera.startRecording(
            FileOutputOptions.Builder(file).build(),
            AudioConfig.create(withAudio),
            ContextCompat.getMainExecutor(context),
        ) { event ->
            if (event is VideoRecordEvent.Finalize) {
                recording.value = null
                scope.launch { applyVideoCapture(started, event.hasError(), file, error, review) }
            }
        }
    }.onFailure {
        file.delete()
        error.value = "Videoaufnahme fehlgeschlagen"
    }
}
