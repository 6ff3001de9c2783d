/*
 * Shows the mint button's content: a small spinner in the surface colour while minting is in
 * progress, otherwise the fixed German label.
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
internal fun RowScope.MintButtonLabel(mintBusy: MutableState<Boolean>) {
    // Reading mintBusy.value here ties this label to that state, so changing it recomposes the
    // button content.
    if (mintBusy.value) {
        CircularProgressIndicator(
            Modifier.size(18.dp),
            color = ZenronexSurface,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Schlüssel erzeugen")
    }
}
