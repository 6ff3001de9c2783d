/*
 * Renders one chat message in Compose, either as a centered call-event line or as a bubble with an
 * optional quote, attachment, body text, reaction chips, time and delivery ticks. MessageBubble
 * picks the branch and the colours, then passes its foreground colour fg down to QuotedBlock and
 * AttachmentContent so that every inner element matches the bubble's fill. AttachmentContent
 * dispatches on the attachment kind to a voice row, a thumbnail or a file card. Each of these
 * calls repository.retryDownload with the message id while the file has no local path. Taps, long
 * presses and reactions only go out through callbacks, and the only local state is the thumbnail
 * bitmap held in MediaThumbnail.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.R
import com.zenronex.app.data.Attachment
import com.zenronex.app.data.CallEvent
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.QuotedMessage
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTealSoft
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws one message; the alignment, the corner shapes and the colours all depend on whether the
 * message is mine and whether it is highlighted.
 */
@Composable
fun MessageBubble(
    message: ChatMessage,
    label: String?,
    repo: ChatRepository,
    highlighted: Boolean,
    onOpenMedia: () -> Unit,
    onLongPress: () -> Unit,
    onQuickReact: (String) -> Unit,
) {
    // Anruf-Ereignis: kleine Systemzeile statt Sprechblase
    message.call?.let {
        CallEventRow(it, message.sentAt)
        // The early return skips everything below for call messages, including the label, the
        // reactions and the status ticks.
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
    ) {
        // A null label leaves no gap; a non-null one is drawn in teal above the bubble.
        label?.let {
            Text(
                text = it,
                color = ZenronexTeal,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
            )
        }
        // The small 4dp corner sits on the side the bubble is aligned to: top end for own messages
        // and top start for others.
        val shape =
            if (message.mine)
                RoundedCornerShape(topStart = 16.dp, topEnd = 4.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
            else
                RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
        val textColor = if (message.mine) ZenronexSurface else MaterialTheme.colorScheme.onSurface
        // Hervorgehobene Blase: eigene Füll- und Schriftfarbe.
        val highlightFill = ZenronexTealSoft
        val highlightText = MaterialTheme.colorScheme.onSurface
        // Highlighting wins over ownership. An own, highlighted message gets the soft teal fill
        // instead of full teal, and its text switches from ZenronexSurface to onSurface through
        // fg.
        val fill = when {
            highlighted -> highlightFill
            message.mine -> ZenronexTeal
            else -> ZenronexSurface
        }
        // Other people's bubbles always get a border, and own bubbles get one only while
        // highlighted, so the light highlight fill stays outlined.
        Surface(
            shape = shape,
            color = fill,
            border = if (!message.mine || highlighted) BorderStroke(1.dp, ZenronexBorder) else null,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .combinedClickable(
                    onLongClick = onLongPress,
                    onClick = {
                        if (message.attachment?.kind in MEDIA_KINDS) {
                            // A short tap opens media only for attachment kinds in MEDIA_KINDS.
                            // For any other message the short tap does nothing, while a long press
                            // always reaches onLongPress.
                            onOpenMedia()
                        }
                    },
                ),
        ) {
            // fg is the single foreground colour passed to every child below, so the quote,
            // attachment and body text follow the highlight state together.
            val fg = if (highlighted) highlightText else textColor
            Column(horizontalAlignment = Alignment.Start) {
                // A deleted message shows only the italic placeholder and hides its reply,
                // attachment and body, even though those fields may still be set.
                if (message.deleted) {
                    Text(
                        text = "Nachricht gelöscht",
                        color = fg.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge,
                        fontStyle = FontStyle.Italic,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                } else {
                    // Zitiertes Original, wenn dies eine Antwort ist.
                    message.reply?.let { QuotedBlock(it, fg) }
                    // The attachment comes before the body text, so a caption renders under its
                    // image or file.
                    message.attachment?.let { att ->
                        AttachmentContent(att, message.id, fg, repo, onLongPress)
                    }
                    // A blank body (empty or whitespace only) adds no Text, so a pure attachment
                    // bubble has no empty padded line.
                    if (message.body.isNotBlank()) {
                        Text(
                            text = message.body,
                            color = fg,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
        // Reaktionen unter der Blase
        if (message.reactions.isNotEmpty()) {
            // Reaction chips are still shown on deleted messages, because this check only looks at
            // the reactions list.
            ReactionRow(message, onQuickReact)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 2.dp, bottom = 0.dp),
        ) {
            // The time is shown on every non-call message, deleted ones included.
            Text(
                text = msgTime(message.sentAt),
                color = ZenronexTextMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // Statushäkchen nur bei eigenen, nicht gelöschten Nachrichten. gesendet = ✓, zugestellt/gelesen = ✓✓;
            // gelesen in Teal, der Rest gedämpft.
            if (message.mine && !message.deleted) {
                Spacer(Modifier.width(4.dp))
                // Status 1 gives grey double ticks and status 2 gives teal double ticks. Every
                // other value, 0 or anything unexpected, falls to the single grey tick.
                val (icon, tint, desc) = when (message.status) {
                    1 -> Triple(R.drawable.ic_check_all, ZenronexTextMuted, "zugestellt")
                    2 -> Triple(R.drawable.ic_check_all, ZenronexTeal, "gelesen")
                    else -> Triple(R.drawable.ic_check, ZenronexTextMuted, "gesendet")
                }
                Icon(
                    painter = painterResource(icon),
                    contentDescription = desc,
                    tint = tint,
                    modifier = Modifier.size(15.dp),
                )
            }
        }
    }
}

/**
 * Shows the replied-to message as a tinted card with a 3dp accent bar, the sender name and a
 * preview cut to two lines, all derived from fg at reduced alpha.
 */
@Composable
private fun QuotedBlock(q: QuotedMessage, fg: Color) {
    val line = fg.copy(alpha = 0.6f)
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .padding(start = 6.dp, top = 6.dp, end = 6.dp)
            .background(fg.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(start = 8.dp, end = 10.dp, top = 6.dp, bottom = 6.dp)
            .widthIn(max = 280.dp),
    ) {
        // The bar has a minimum height of 28dp, so it stays visible even when the preview is a
        // single short line.
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 28.dp)
                .background(line, RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = q.senderName,
                color = fg.copy(alpha = 0.9f),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = q.preview,
                color = fg.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
    }
}

/**
 * Renders one rounded chip per reaction, in list order, and tapping a chip reports back through
 * onQuickReact.
 */
@Composable
private fun ReactionRow(message: ChatMessage, onQuickReact: (String) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 3.dp),
    ) {
        message.reactions.forEach { r ->
            val active = r.mine
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) ZenronexTealSoft else ZenronexSurface)
                    .clickable { onQuickReact(if (active) "" else r.emoji) }
                    .padding(horizontal = 7.dp, vertical = 3.dp),
            ) {
                Text(text = r.emoji, fontSize = 13.sp)
                // The count appears only from two reactors upward. One user shows just the emoji,
                // and three users show the emoji followed by 3.
                if (r.userIds.size > 1) {
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = r.userIds.size.toString(),
                        color = if (active) ZenronexTeal else ZenronexTextMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Builds the centered pill for call messages from the call's direction, video flag, missed flag
 * and duration.
 */
@Composable
private fun CallEventRow(call: CallEvent, sentAt: Long) {
    // A call counts as missed only when it is also incoming. For example, missed=true with
    // incoming=false shows as Ausgehender Anruf in the secondary colour, not in the error colour.
    val missed = call.missed && call.incoming
    val label = when {
        missed -> if (call.video) "Verpasster Videoanruf" else "Verpasster Anruf"
        call.incoming -> if (call.video) "Eingehender Videoanruf" else "Eingehender Anruf"
        else -> if (call.video) "Ausgehender Videoanruf" else "Ausgehender Anruf"
    }
    val color = if (missed) MaterialTheme.colorScheme.error else ZenronexTextSecondary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(ZenronexSurface)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Icon(
                painter = painterResource(if (call.video) R.drawable.ic_videocam else R.drawable.ic_call),
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(15.dp),
            )
            Spacer(Modifier.width(7.dp))
            Text(text = label, color = color, style = MaterialTheme.typography.labelMedium)
            // A zero or negative duration hides the duration text, so missed or unanswered calls
            // show only the label and the time.
            if (call.durationMs > 0) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = formatDuration(call.durationMs),
                    color = ZenronexTextMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(text = msgTime(sentAt), color = ZenronexTextMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Formats the epoch millis as 24-hour hours:minutes in the device's default time zone; a 14:05
 * local time gives "14:05". A new formatter is built on each call, so no SimpleDateFormat instance
 * is shared between callers.
 */
fun msgTime(millis: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

@Composable
private fun AttachmentContent(
    att: Attachment,
    messageId: Long,
    fg: Color,
    repository: ChatRepository,
    onLongPress: () -> Unit,
) {
    // The kinds voice, image and video each get their own view, and every other kind string,
    // unknown ones included, falls to the generic FileCard.
    when (att.kind) {
        "voice" -> VoicePlayerRow(
            source = att.localPath,
            peaks = att.peaks,
            durationMs = att.durationMs,
            baseColor = fg,
            playedColor = fg,
            onClick = { repository.retryDownload(messageId) },
        )
        "image" -> MediaThumbnail(att, messageId, fg, repository, isVideo = false)
        "video" -> MediaThumbnail(att, messageId, fg, repository, isVideo = true)
        else -> FileCard(att, messageId, fg, repository, onLongPress)
    }
}

/** Vorschaubild für Bild/Video. */
@Composable
private fun MediaThumbnail(
    att: Attachment,
    messageId: Long,
    fg: Color,
    repository: ChatRepository,
    isVideo: Boolean,
) {
    // With no local path, a clickable loading placeholder is shown that asks the repository to
    // retry the download, and the function returns before any loading starts.
    val path = att.localPath
    if (path == null) {
        AttachmentPlaceholder(
            text = if (isVideo) "Video lädt …" else "Bild lädt …",
            fg = fg,
            onRetry = { repository.retryDownload(messageId) },
        )
        return
    }
    // Keying remember on path resets the bitmap to null whenever the path changes, so a thumbnail
    // from an earlier file is never shown for a new one.
    var thumb by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path, isVideo) {
        // The load runs on the IO dispatcher. A change of path or isVideo cancels the running
        // effect and starts a new one. If the result is null, the non-clickable placeholder stays
        // in place.
        thumb = withContext(Dispatchers.IO) { ThumbnailLoader(isVideo, path)() }
    }
    Box(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .heightIn(max = 320.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the state into a local val lets the null check smart-cast before the bitmap is
        // passed to Image.
        val bmp = thumb
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = att.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            AttachmentPlaceholder(if (isVideo) "Video …" else "Bild …", fg, null)
        }
        // The play badge is drawn over whatever the Box holds, the bitmap or the placeholder,
        // because the Box stacks its children in the center.
        if (isVideo) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_play),
                    contentDescription = "Abspielen",
                    tint = Color.White,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
    }
}

/** Ladeplatzhalter für Medien (Spinner + Text, optional anklickbarer Retry). */
@Composable
private fun AttachmentPlaceholder(text: String, fg: Color, onRetry: (() -> Unit)?) {
    // The clickable modifier is added only when onRetry is given. Because it comes before the
    // padding, the padded area also responds to taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .widthIn(min = 180.dp)
            .then(if (onRetry != null) Modifier.clickable(onClick = onRetry) else Modifier)
            .padding(horizontal = 14.dp, vertical = 18.dp),
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = fg, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows a generic file as an icon with its name and size. A tap opens the local copy if there is
 * one, and otherwise asks the repository to download it again.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileCard(
    att: Attachment,
    messageId: Long,
    fg: Color,
    repository: ChatRepository,
    onLongPress: () -> Unit,
) {
    val context = LocalContext.current
    // onDisk is computed once per composition, and it decides the tap action, the icon and the
    // subtitle, so all three always agree.
    val onDisk = att.localPath != null
    // Long presses on the card are passed to onLongPress, so the card offers the same long-press
    // action as the bubble around it.
    val modifier = Modifier
        .widthIn(min = 200.dp, max = 280.dp)
        .combinedClickable(
            onClick = {
                if (onDisk) openAttachment(context, att.localPath!!, att.mime)
                else repository.retryDownload(messageId)
            },
            onLongClick = onLongPress,
        )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Icon(
            painter = painterResource(if (onDisk) R.drawable.ic_file else R.drawable.ic_download),
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(26.dp),
        )
        Spacer(Modifier.width(12.dp))
        // The weight lets the name column fill the width left beside the icon, inside the 200 to
        // 280dp bounds, and the name is cut to one line.
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(
                text = att.name,
                color = fg,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
            // The download hint is appended only while the file is not stored locally.
            Text(
                text = formatSize(att.size) + if (onDisk) "" else " · tippen zum Laden",
                color = fg.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
