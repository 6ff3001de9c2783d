package com.zenronex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.data.RegistrationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changeRole(
    context: Context,
    target: AccountInfo,
    busyUserId: MutableState<String?>,
    accounts: MutableState<List<AccountInfo>>,
    error: MutableState<String?>,
    keys: MutableState<List<OwnerKeyInfo>>,
) {
    val token = RegistrationStore.authToken(context)
    val result = withContext(Dispatchers.IO) { revokeRoleResult(token, target) }
    // Cleared whether or not the change worked, and before any reload starts; a mark that moved on
    // to another row stays.
    if (busyUserId.value == target.userId) busyUserId.value = null
    if (result.isSuccess) reload(context, accounts, error, keys)
    // On failure the list stays as it was, and the exception text replaces a missing message.
    result.exceptionOrNull()?.let { error.value = it.message ?: it.toString() }
}
