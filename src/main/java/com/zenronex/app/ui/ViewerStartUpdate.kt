package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage

/** Attachment kinds shown in the media viewer; the viewer's list is filtered by the same set. */
internal val MEDIA_KINDS = setOf("image", "video")

// Sets the viewer start to the clicked message's position within the
// media-only message list (0 when it isn't found there).
internal class ViewerStartUpdate(
    private val messages: MutableState<List<ChatMessage>>,
    private val m: ChatMessage,
    private val viewerStart: MutableState<Int?>
) : () -> Unit {
  override fun invoke() {
    val mediaList =
      messages.value.filter { msg ->
        msg.attachment?.kind in MEDIA_KINDS
      }
    // Ids are compared, so a different instance with the same id still matches.
    val idx = mediaList.indexOfFirst { it.id == m.id }
    // indexOfFirst gives -1 when absent; coercing makes that open at the first media item.
    viewerStart.value = idx.coerceAtLeast(0)
  }
}
