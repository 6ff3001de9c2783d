package com.zenronex.app.data

import android.content.Context
import android.util.Log
import com.zenronex.app.crypto.KeyGenerator

/**
 * Nachfüllen der One-Time-Prekeys auf dem Server.
 */
object KeyMaintenance {
    /** Auf so viele Prekeys wird aufgefüllt. */
    private const val TARGET = 100
    /** Erst auffüllen, wenn so wenige übrig sind — nicht jedes Mal neu generieren. */
    private const val LOW_WATERMARK = 20

    fun replenishIfNeeded(context: Context) {
        val token = RegistrationStore.authToken(context)
        val remaining = ZenronexApi.keyCount(token)
        // A negative count skips the refill, as does any count of 20 or more.
        if (remaining < 0 || remaining >= LOW_WATERMARK) return
        // Tops up to TARGET: with 5 remaining, 95 new keys are generated.
        val fresh = KeyGenerator.generateMoreOneTimePreKeys(context, TARGET - remaining)
        val uploaded = ZenronexApi.uploadOneTimePreKeys(token, fresh)
        Log.i("ZenronexKeys", "Prekeys nachgefüllt: $remaining → $uploaded")
    }
}
