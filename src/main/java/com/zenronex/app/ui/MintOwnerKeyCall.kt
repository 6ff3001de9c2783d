/*
 * Wraps one owner-key mint request as a callable that reports the key or any thrown error through
 * a Result.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.MutableState

import com.zenronex.app.data.ZenronexApi

import kotlinx.coroutines.CoroutineScope

internal class MintOwnerKeyCall(
    private val authToken: String,
    private val newKeyLabel: MutableState<String>,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): Result<String> {
        return runCatching {
            // The label is trimmed when invoked, not as it is typed.
            ZenronexApi.mintOwnerKey(
                authToken,
                newKeyLabel.value.trim()
            )
        }
    }
}
