/*
 * Redeems the typed key for the signed-in account. It reads the auth token, sends the trimmed
 * input to the server on the IO dispatcher, then updates shared Compose state. On success the role
 * becomes "owner" and the input is emptied; on failure the error text goes to adminError.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClaimKeyAction(
    private val context: Context,
    private val claimKeyInput: MutableState<String>,
    private val adminBusy: MutableState<Boolean>,
    private val role: MutableState<String?>,
    private val adminError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val token = RegistrationStore.authToken(context)
        val key = claimKeyInput.value.trim()
        // claimKeyResult wraps the call in runCatching, so a thrown exception arrives here as a
        // failed Result instead of propagating out of invoke.
        val result = withContext(Dispatchers.IO) { claimKeyResult(token, key) }
        // Cleared before either branch runs, so the busy state ends on both success and failure;
        // nothing in this class sets it to true.
        adminBusy.value = false
        result.onSuccess {
            role.value = "owner"
            claimKeyInput.value = ""
        }.onFailure { error ->
            adminError.value = error.message ?: error.toString()
        }
    }
}

/** Löst einen Hauptadmin-Schlüssel für das eigene Konto ein; Fehler kommen als Result zurück. */
internal fun claimKeyResult(token: String, key: String): Result<Unit> =
    runCatching { ZenronexApi.claimOwner(token, key) }
