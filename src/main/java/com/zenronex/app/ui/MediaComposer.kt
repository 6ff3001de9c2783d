/*
 * Shows a full-screen preview of one or more outgoing media before sending. The user can remove
 * items and give each one its own caption, and the list with its captions then goes to onSend.
 * MediaComposer holds three pieces of state: the selected index, a caption map keyed by position,
 * and a local copy of the items. When an item is removed, the captions are re-keyed so each one
 * stays with its media, and an emptied list triggers onCancel. MediaPreview loads images on the IO
 * dispatcher through mediaPreviewImage, and videoThumbFromBytes gets a video thumbnail by way of a
 * temporary cache file.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.R
import com.zenronex.app.ui.theme.ZenronexDanger
import com.zenronex.app.ui.theme.ZenronexTeal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The leading 0xF2 byte is the alpha channel, so the dark backdrop is nearly opaque.
 */
private val SheetScrim = Color(0xF20E1418)

/**
 * Vorschau vor dem Senden: große Ansicht mit Beschriften-Feld statt sofortigem Versand.
 * Mehrere Dateien erscheinen mit Filmstreifen, jede bekommt optional eine eigene
 * Beschriftung, und ein gemeinsamer Senden-Button schickt alles zusammen.
 */
@Composable
fun MediaComposer(
    items: List<OutgoingMedia>,
    chatTitle: String,
    onSend: (List<CaptionedMedia>) -> Unit,
    onCancel: () -> Unit,
) {
    // Position in visible of the item shown large and captioned; the effect below pulls it back
    // into range after removals.
    var current by remember { mutableIntStateOf(0) }
    // Captions are keyed by list position rather than by media, and a missing key means no
    // caption, so every shift in positions requires re-keying.
    val captions = remember { mutableStateMapOf<Int, String>() }
    // Lokale Kopie der Liste, damit einzelne Medien entfernt werden können.
    var visible by remember(items) { mutableStateOf(items) }
    // Runs after composition whenever the item count changes. An empty list closes the composer.
    // An index past the end is clamped to the last item: removing the third of three at current 2
    // leaves size 2, and current becomes 1.
    LaunchedEffect(visible.size) {
        if (visible.isEmpty()) {
            onCancel()
        }
        if (current >= visible.size) {
            current = (visible.size - 1).coerceAtLeast(0)
        }
    }
    // The effect only runs after this composition, so returning here avoids drawing an empty sheet
    // for that frame.
    if (visible.isEmpty()) {
        return
    }

    // Several items show their count as the title; a single item shows the chat name.
    val title = if (visible.size > 1) "${visible.size} Medien" else "An $chatTitle"

    Box(
        modifier = Modifier.fillMaxSize().background(SheetScrim),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Obere Leiste: Abbrechen, Titel, entferne-dieses-Medium.
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel calls onCancel directly and sends nothing.
                Box(
                    modifier = Modifier.size(44.dp).clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = "Abbrechen",
                        tint = Color.White,
                        modifier = Modifier.size(24.dp),
                    )
                }
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                )
                // The remove button only appears with two or more items, so it can never empty the
                // list itself.
                if (visible.size > 1) {
                    Box(
                        modifier = Modifier.size(44.dp)
                            .clickable {
                                val list = visible.toMutableList()
                                list.removeAt(current)
                                // Verwaiste/verschobene Beschriften nach dem Entfernen neu zuordnen.
                                val remapped = captions
                                    .filter { it.key != current }
                                    .mapKeys { (k, _) -> if (k > current) k - 1 else k }
                                // The contents of the remembered state map are replaced in place.
                                // The remap above drops the removed key and shifts later keys
                                // down: {0:a,1:b,2:c} with current 1 becomes {0:a,1:c}.
                                captions.clear()
                                captions.putAll(remapped)
                                // Assigning the shorter list changes visible.size, which restarts
                                // the effect that clamps current.
                                visible = list
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = "Dieses Medium entfernen",
                            tint = ZenronexDanger,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }

            // Große Vorschau — nimmt den gesamten verfügbaren Platz.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // getOrNull tolerates a current that is briefly past the end until the effect
                // clamps it; for null, MediaPreview draws nothing.
                MediaPreview(visible.getOrNull(current))
            }

            // Filmstreifen — überspringen, wenn nur ein Medium gesendet wird.
            if (visible.size > 1) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a tile sets current, which switches both the large preview and the
                    // caption field to that item.
                    itemsIndexed(visible) { index, item ->
                        Box(
                            modifier = Modifier.size(56.dp).clickable { current = index },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Thumbnail mode crops to the square tile and shows a dark fill
                            // instead of a spinner while loading.
                            MediaPreview(item, thumbnail = true)
                        }
                    }
                }
            }

            // Eingabe + Senden. Die Beschriftung gilt für das aktuell gewählte Medium.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reads and writes the caption at the selected position; a missing key reads as ""
                // so the placeholder shows.
                OutlinedTextField(
                    value = captions[current] ?: "",
                    onValueChange = { captions[current] = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Foto beschriften…") },
                    maxLines = 3,
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = ZenronexTeal,
                        focusedBorderColor = ZenronexTeal,
                        unfocusedBorderColor = Color(0xFF3A4147),
                    ),
                )
                Spacer(Modifier.width(10.dp))
                Box(
                    modifier = Modifier.size(48.dp).background(ZenronexTeal, CircleShape)
                        .clickable {
                            // Builds the result in the current order of visible, giving items
                            // without a caption an empty string; the composer stays open, and what
                            // happens next is up to the onSend caller.
                            onSend(visible.mapIndexed { i, it ->
                                CaptionedMedia(it, captions[i].orEmpty())
                            })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_send),
                        contentDescription = "Senden",
                        tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
    }
}

/** Vorschau eines Mediums; thumbnail = kleine Kachel im Filmstreifen. */
@Composable
internal fun MediaPreview(media: OutgoingMedia?, thumbnail: Boolean = false) {
    // A null item, such as an index not yet clamped, renders nothing.
    if (media == null) return
    val ctx = LocalContext.current
    // The holder is recreated when media changes, so a new item starts in the loading state
    // instead of showing the previous bitmap.
    val bmp = remember(media) { mutableStateOf<ImageBitmap?>(null) }
    // Decoding runs off the main thread; a change of media or thumbnail cancels the running load
    // and starts a new one. A null result leaves the placeholder in place.
    LaunchedEffect(media, thumbnail) {
        bmp.value = withContext(Dispatchers.IO) { mediaPreviewImage(thumbnail, media, ctx) }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val current = bmp.value
        if (current != null) {
            // Thumbnails crop to fill the tile, while the large view fits the whole image inside
            // the available space.
            Image(
                bitmap = current,
                contentDescription = media.name,
                contentScale = if (thumbnail) ContentScale.Crop else ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (!thumbnail) {
            // Großformat zeigt beim Dekodieren Spinner + Dateinamen, die Miniatur nur eine dunkle Fläche.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White)
                Spacer(Modifier.height(10.dp))
                Text(media.name, color = Color.White, fontSize = 13.sp)
            }
        } else {
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xFF2A3237)),
            )
        }
        // The play badge appears only for videos and only once a bitmap has loaded; it is 20dp in
        // tiles and 48dp in the large view.
        if (media.isVideo && current != null) {
            // Kleiner Play-Knopf als Video-Erkennungszeichen ueber dem Thumbnail bzw. dem Grossansicht.
            Icon(
                painter = painterResource(R.drawable.ic_play),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(if (thumbnail) 20.dp else 48.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    .padding(if (thumbnail) 3.dp else 8.dp),
            )
        }
    }
}

/** Schreibt die Videobytes in eine temporäre Datei und liest daraus ein Vorschaubild. */
internal fun videoThumbFromBytes(ctx: Context, bytes: ByteArray): ImageBitmap? {
    // The name is built from the current time in milliseconds and given an .mp4 extension.
    val f = File(ctx.cacheDir, "thumb_${System.currentTimeMillis()}.mp4")
    // Any Throwable from writing or decoding is turned into a null result, so callers never see an
    // exception from here.
    return try {
        f.writeBytes(bytes)
        decodeVideoThumbnail(f.absolutePath)
    } catch (_: Throwable) {
        null
    } finally {
        // The temporary file is deleted on success and on failure alike, after
        // decodeVideoThumbnail has returned from reading it by path.
        f.delete()
    }
}
