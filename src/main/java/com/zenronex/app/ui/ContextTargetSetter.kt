package com.zenronex.app.ui

import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatMessage

// Sets the context target only for messages that are neither deleted
// nor call entries.
internal class ContextTargetSetter(
    private val m: ChatMessage,
    private val contextTarget: MutableState<ChatMessage?>
) : () -> Unit {
  override fun invoke() {
    // For deleted messages or call entries the existing target is left unchanged.
    if (!m.deleted && m.call == null) {
      contextTarget.value = m
    }
  }
}
