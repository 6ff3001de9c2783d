package com.zenronex.app.ui

import android.content.Context

import com.zenronex.app.data.ChatRepository

/**
 * Looks up the safety number for the given chat via [ChatRepository.safetyNumber].
 * Returns null if obtaining the repository or the lookup fails.
 */
internal fun safetyNumberOrNull(context: Context, chatId: String): String? {
    // runCatching catches every Throwable, not just Exception, so errors also become null.
    return runCatching {
        val repo = ChatRepository.get(context)
        repo.safetyNumber(chatId)
    }.getOrNull()
}
