/*
 * Draws the inside of the invite button: an 18 dp spinner with a 2 dp stroke in the surface colour
 * while adminBusy is true, otherwise the text "Invite-Code erzeugen".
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

internal class InviteButtonContent(
    private val adminBusy: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension it can only be invoked inside a row scope, such as a Material 3
     * Button's content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        if (adminBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = ZenronexSurface,
                strokeWidth = 2.dp,
            )
        } else Text("Invite-Code erzeugen")
    }
}
