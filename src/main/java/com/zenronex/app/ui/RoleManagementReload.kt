package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.data.RegistrationStore
import com.zenronex.app.data.ZenronexApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt Konten und ausgestellte Hauptadmin-Schlüssel neu. The requests run on IO; a list is only
 * replaced when its request succeeds, and the first failure becomes the error text (null when both
 * succeed).
 */
internal suspend fun reload(
    context: Context,
    accounts: MutableState<List<AccountInfo>>,
    error: MutableState<String?>,
    keys: MutableState<List<OwnerKeyInfo>>,
) {
    val (accountsResult, keysResult) = withContext(Dispatchers.IO) {
        val token = RegistrationStore.authToken(context)
        runCatching { ZenronexApi.listAccounts(token) } to runCatching { ZenronexApi.listOwnerKeys(token) }
    }
    accountsResult.onSuccess { accounts.value = it }
    keysResult.onSuccess { keys.value = it }
    val failure = accountsResult.exceptionOrNull() ?: keysResult.exceptionOrNull()
    error.value = failure?.let { it.message ?: it.toString() }
}
