package com.zenronex.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Gewählter Update-Kanal. Defaults to STABLE. Persisted in the local store and
 * exposed as Compose state.
 */
object UpdateSettings {

    private const val KEY = "update_channel"

    /** Compose‑observable; the channel whose manifest the update check reads. */
    var channel: ReleaseChannel by mutableStateOf(ReleaseChannel.STABLE)
        /**
         * Changes go through set() so the store stays in step.
         */
        private set

    private var loaded = false

    /** Loads the saved channel (only once). */
    fun load(context: Context) {
        if (loaded) return
        // A missing or unknown stored id keeps STABLE.
        channel = ReleaseChannel.fromId(ZenronexDb.get(context).kvGet(KEY))
        loaded = true
    }

    fun set(context: Context, value: ReleaseChannel) {
        channel = value
        ZenronexDb.get(context).kvPut(KEY, value.id)
    }
}
