/*
 * Draws the inside of the claim button, switching on the shared adminBusy flag between a small
 * spinner and the text "Einlösen".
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

internal class ClaimButtonContent(
    private val adminBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading adminBusy.value during composition subscribes this content to the flag, so it
        // recomposes whenever the flag changes, for example after ClaimKeyAction sets it to false.
        if (adminBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = ZenronexSurface,
                strokeWidth = 2.dp,
            )
        } else Text("Einlösen")
    }
}
