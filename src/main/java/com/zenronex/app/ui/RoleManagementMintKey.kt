/*
 * Sends the owner-key mint request on the IO dispatcher and writes its outcome into shared Compose
 * state. mintBusy is cleared here once the request returns, whether it succeeded or failed.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.data.RegistrationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Treiber des Schlüssel-Erzeugens — siehe MintOwnerKeyCall. */
internal suspend fun mintKey(
    context: Context,
    newKeyLabel: MutableState<String>,
    mintBusy: MutableState<Boolean>,
    mintedKey: MutableState<String?>,
    accounts: MutableState<List<AccountInfo>>,
    error: MutableState<String?>,
    keys: MutableState<List<OwnerKeyInfo>>,
) {
    val authToken = RegistrationStore.authToken(context)
    val result =
        withContext(Dispatchers.IO) {
            // The call is built with the token and label state and then invoked with the IO
            // coroutine scope. Its Result holds either the raw key or the error.
            MintOwnerKeyCall(
                authToken = authToken,
                newKeyLabel = newKeyLabel,
            )(this)
        }
    // This is cleared before the result is handled so the spinner stops in both branches.
    mintBusy.value = false
    result
        .onSuccess { rawKey ->
            mintedKey.value = rawKey
            // The label is reset so the form is ready for another key. reload then refreshes the
            // shared lists.
            newKeyLabel.value = ""
            reload(context, accounts, error, keys)
        }.onFailure { t ->
            error.value = t.message ?: t.toString()
        }
}
