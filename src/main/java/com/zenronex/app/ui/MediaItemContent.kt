/*
 * Draws one 56 dp thumbnail cell of a media strip in a lazy list, chosen by index. The shared
 * MutableIntState holds the selected index: tapping a cell writes its own index, and the matching
 * cell gets a 2 dp teal border. The caption map uses the same indices and adds a dot when that
 * caption is non-blank. Because both state objects are read during composition, changing either
 * one recomposes the affected cells.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.theme.ZenronexTeal

/**
 * One instance can serve every cell, because all per-cell data comes from the index.
 */
private class MediaItemContent(
    private val items: List<OutgoingMedia>,
    private val current: MutableIntState,
    private val captions: SnapshotStateMap<Int, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within the bounds of items, or this throws.
        val media = items[i]
        val isCurrent = i == current.intValue
        // Unselected cells get a zero-width transparent border, so the shape and size stay the
        // same for every cell.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    if (isCurrent) 2.dp else 0.dp,
                    if (isCurrent) ZenronexTeal else Color.Transparent,
                    RoundedCornerShape(8.dp),
                )
                .clickable { current.intValue = i },
            contentAlignment = Alignment.TopStart,
        ) {
            // MediaPreview loads the preview image asynchronously.
            MediaPreview(media, thumbnail = true)
            // A missing key counts the same as an empty or whitespace caption, so no dot is shown.
            if (!captions[i].isNullOrBlank()) {
                // Dot marking an item that has a caption.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(3.dp)
                        .size(8.dp)
                        .background(ZenronexTeal, CircleShape),
                )
            }
        }
    }
}
