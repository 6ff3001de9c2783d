/*
 * Requests a new invite code from the server with the stored auth token on the IO dispatcher. It
 * then clears adminBusy and stores either the returned code in lastInvite or the error text in
 * adminError.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateInviteAction(
    private val context: Context,
    private val adminBusy: MutableState<Boolean>,
    private val lastInvite: MutableState<String?>,
    private val adminError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val token = RegistrationStore.authToken(context)
        val result = withContext(Dispatchers.IO) {
            runCatching { ZenronexApi.createInvite(token) }
        }
        adminBusy.value = false
        result.onSuccess { lastInvite.value = it }
            .onFailure { error -> adminError.value = error.message ?: error.toString() }
    }
}
