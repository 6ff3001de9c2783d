/*
 * Renders the create-group button label in the teal theme colour, and the label follows a shared
 * busy flag.
 */
package com.zenronex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenronex.app.ui.theme.ZenronexTeal

class CreateGroupButtonText(
  private val busy: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {
        Text(
          text =
            if (busy.value) "Erstelle…"
            else
              "Erstellen",
          color = ZenronexTeal,
        )
      }
}
