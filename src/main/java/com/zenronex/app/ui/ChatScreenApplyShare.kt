/*
 * Fills the chat composer from a pending share, then reports the share consumed.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.PendingShare

/** Apply pending share-intent: load media URIs or prefill text. */
internal suspend fun chatScreenApplyShare(
    share: PendingShare?,
    onShareConsumed: () -> Unit,
    context: Context,
    composerItems: MutableState<List<OutgoingMedia>>,
    draft: MutableState<String>,
) {
    if (share == null) return
    // Media URIs take priority, so any shared text is dropped whenever URIs are present.
    if (share.uris.isNotEmpty()) {
        composerItems.value = chatScreenMediaFromUris(context, share.uris)
    } else if (!share.text.isNullOrBlank()) {
        draft.value = share.text
    }
    // Runs even when nothing was applied, such as blank text with no URIs.
    onShareConsumed()
}
