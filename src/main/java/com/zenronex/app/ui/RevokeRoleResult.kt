/*
 * Revokes target's role, returning any thrown exception as a failed Result.
 */
package com.zenronex.app.ui

import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.ZenronexApi

internal suspend fun revokeRoleResult(
    authToken: String,
    target: AccountInfo,
): Result<Unit> = runCatching {
    ZenronexApi.revokeRole(authToken, target.userId)
}
