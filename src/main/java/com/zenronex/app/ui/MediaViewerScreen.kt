/*
 * Shows chat media full screen as a horizontal pager, one page per message, opened at the clamped
 * start index. The page the pager currently shows is the one the title, counter, caption, save and
 * forward actions act on. Saving may first go through a storage permission request, then runs off
 * the main thread and reports its outcome through a short-lived toast state that the screen clears
 * again.
 */
package com.zenronex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.zenronex.app.R
import com.zenronex.app.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vollbild-Viewer für Bilder und Videos — wischen (HorizontalPager) durch alle
 * übergebenen Medien, Zoomen/Verschieben bei Bildern, Overlay mit Dateiname + Caption,
 * und Aktionen oben: schließen, in Galerie speichern, weiterleiten.
 */
@Composable
fun MediaViewerScreen(
    items: List<ChatMessage>,
    initialIndex: Int,
    onClose: () -> Unit,
    onForward: (ChatMessage) -> Unit
) {
    // An empty list closes the viewer at once (as an effect, not during composition). Without
    // this, coerceIn(0, -1) below would throw because the range is empty.
    if (items.isEmpty()) { LaunchedEffect(Unit) { onClose() }; return }
    // The context and scope are passed into the save helpers; the scope's coroutines are cancelled
    // when this screen leaves composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The start page is clamped to the valid index range, so an initialIndex of 7 with 3 items
    // opens the last page (index 2) and a negative one opens page 0.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, items.lastIndex),
        pageCount = { items.size }
    )
    // Holds the message shown in the bottom pill; null hides it.
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on the message, so a new text restarts the two-second timer, while setting the same
    // text again does not restart it.
    LaunchedEffect(toast) { // auto-hide
        if (toast != null) { delay(2000); toast = null }
    }

    // Derived from the pager's current page on each recomposition, so swiping changes which
    // message the top bar, caption and actions refer to.
    val current = items.getOrNull(pagerState.currentPage)
    // Only used below API 29. If permission is granted, the current message is saved; if it is
    // refused, only a hint is shown and nothing is written.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) saveMedia(scope, ctx, current) { toast = it }
        else toast = "Berechtigung nötig"
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Each page looks up its message by index in the same list the page count comes from.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            MediaPage(items[page])
        }

        // Top-Bar: Close, Title, Save, Forward.
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ViewerIconButton(R.drawable.ic_close, "Schließen", onClose)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = current?.attachment?.name ?: "",
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // The counter is 1-based, so page index 0 of 3 items reads "1 von 3". It is hidden
                // when there is a single item.
                if (items.size > 1) {
                    Text(
                        "${pagerState.currentPage + 1} von ${items.size}",
                        color = Color(0xFFB6C0C6), fontSize = 12.sp
                    )
                }
            }
            // The decision between asking for permission and saving at once is made in
            // requestSave.
            ViewerIconButton(R.drawable.ic_download, "In Galerie speichern") {
                requestSave(ctx, permLauncher, current, scope) { toast = it }
            }
            Spacer(Modifier.width(6.dp))
            ViewerIconButton(R.drawable.ic_send, "Weiterleiten") {
                // Nothing happens when there is no current message.
                current?.let { onForward(it) }
            }
        }

        // Caption am unteren Rand.
        current?.body?.takeIf { it.isNotBlank() }?.let { caption ->
            Text(
                caption,
                Modifier.align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                color = Color.White, fontSize = 15.sp
            )
        }

        // Kurzer Hinweis als Pille, verschwindet nach 2 s.
        toast?.let { msg ->
            Text(
                msg,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
                    .background(Color(0xCC000000), CircleShape)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color.White, fontSize = 14.sp
            )
        }
    }
}

/**
 * Chooses what a page shows. A message with no attachment or no local file gets a loading text, an
 * attachment whose kind is "video" gets a native player, and every other attachment is treated as
 * an image.
 */
@Composable
private fun MediaPage(message: ChatMessage) {
    val att = message.attachment
    val path = att?.localPath
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            att == null || path == null -> Text("Wird geladen …", color = Color.White)
            // The VideoView is built once in the factory with the path it has at that moment.
            // Playback starts as soon as the player is prepared, and the MediaController is
            // anchored to this view so its controls appear over it.
            att.kind == "video" -> AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoPath(path)
                        val mc = MediaController(ctx)
                        mc.setAnchorView(this)
                        setMediaController(mc)
                        setOnPreparedListener { start() }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            else -> ZoomableImage(path, att.name)
        }
    }
}

/** Pinch-Zoom + Pan, klein und ohne eigene Lib. Das Bild wird herunterskaliert
 *  (max. 2400) im Hintergrund dekodiert. */
@Composable
private fun ZoomableImage(path: String, name: String?) {
    // All three values are keyed on the path, so a different image starts again at scale 1 with no
    // offset.
    val scale = remember(path) { mutableFloatStateOf(1f) }
    val offsetX = remember(path) { mutableFloatStateOf(0f) }
    val offsetY = remember(path) { mutableFloatStateOf(0f) }

    // Stays null until decoding finishes, and nothing is drawn before that.
    val decoded = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // Decoding runs on the IO dispatcher. A path change cancels the running decode and starts a
    // new one.
    LaunchedEffect(path) {
        decoded.value = withContext(Dispatchers.IO) {
            decodeDownscaled(path, 2400)
        }
    }
    decoded.value?.let { bmp ->
        Image(
            bitmap = bmp,
            contentDescription = name,
            modifier = Modifier.fillMaxSize()
                .pointerInput(path) {
                    // requireUnconsumed = false lets the gesture start even when the down event
                    // has already been consumed, such as by the pager.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // One finger on an unzoomed image is left to the pager, so it can swipe.
                            if (event.changes.size < 2 && scale.floatValue == 1f) continue
                            // The zoom factor multiplies the scale, which is then clamped. Scale 2
                            // × 1.5 gives 3, 4 × 1.5 = 6 is capped at 5, and 1.2 × 0.5 = 0.6 is
                            // raised to 1.
                            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
                            // Pan nur bei Zoom > 1, sonst Versatz zurücksetzen.
                            if (scale.floatValue > 1f) {
                                val pan = event.calculatePan()
                                offsetX.floatValue += pan.x
                                offsetY.floatValue += pan.y
                            } else {
                                offsetX.floatValue = 0f; offsetY.floatValue = 0f
                            }
                            // Consuming moved pointers stops the pager from also scrolling while
                            // the user pinches or pans.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                }
                .graphicsLayer(
                    scaleX = scale.floatValue, scaleY = scale.floatValue,
                    translationX = offsetX.floatValue, translationY = offsetY.floatValue
                ),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * A 40 dp round translucent touch target with a 20 dp white icon; the description is used for
 * accessibility.
 */
@Composable
private fun ViewerIconButton(icon: Int, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).background(Color(0x66000000), CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}

/**
 * Below API 29 without WRITE_EXTERNAL_STORAGE, only the permission request is started, and saving
 * resumes in the launcher's result callback. In every other case, saving starts at once.
 */
private fun requestSave(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    message: ChatMessage?,
    scope: CoroutineScope,
    toast: (String) -> Unit
) {
    // Unter API 29 wird WRITE_EXTERNAL_STORAGE zuerst angefragt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else saveMedia(scope, ctx, message, toast)
}

/**
 * Returns silently when there is no message or no attachment, and shows "Noch nicht geladen" when
 * the file has no local path yet.
 */
private fun saveMedia(
    scope: CoroutineScope,
    ctx: Context,
    message: ChatMessage?,
    toast: (String) -> Unit
) {
    val att = message?.attachment ?: return
    val path = att.localPath ?: run { toast("Noch nicht geladen"); return }
    // The copy runs on IO. The toast callback runs back in the caller's scope, and its text
    // depends only on the boolean that saveToGallery returns.
    scope.launch {
        val ok = withContext(Dispatchers.IO) { saveToGallery(ctx, path, att.mime, att.name) }
        toast(if (ok) "In Galerie gespeichert" else "Speichern fehlgeschlagen")
    }
}
