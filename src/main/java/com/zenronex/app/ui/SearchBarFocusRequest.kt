package com.zenronex.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestSearchFocus(focus: FocusRequester) {
    // Every failure is swallowed, so focus is best-effort and never propagates to the caller.
    try {
        focus.requestFocus()
    } catch (_: Throwable) {
        // A failed focus request is ignored.
    }
}
