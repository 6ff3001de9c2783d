/*
 * Supplies the content of the update download button: an 18dp spinner in the surface color while
 * updateDownloading is true, otherwise the install text.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.theme.ZenronexSurface

@Composable
internal fun RowScope.DownloadButtonContent(updateDownloading: MutableState<Boolean>) {
    // Reading .value here subscribes this composable to the state, so it recomposes when the
    // download starts or ends.
    if (updateDownloading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = ZenronexSurface,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Herunterladen & installieren")
    }
}
