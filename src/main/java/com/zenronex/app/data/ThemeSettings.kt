package com.zenronex.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App theme preference. Defaults to light. Persisted in the local store and
 * exposed as Compose state.
 */
object ThemeSettings {

    private const val KEY = "dark_mode"

    /** Compose‑observable; true = dark theme, false = light (default). */
    var dark: Boolean by mutableStateOf(false)
        /**
         * Changes go through set() so the store stays in step.
         */
        private set

    private var loaded = false

    /** Loads the saved preference (only once). */
    fun load(context: Context) {
        if (loaded) return
        // Only a stored "1" means dark; a missing key or any other value keeps the light default.
        dark = ZenronexDb.get(context).kvGet(KEY) == "1"
        loaded = true
    }

    fun set(context: Context, value: Boolean) {
        dark = value
        ZenronexDb.get(context).kvPut(KEY, if (value) "1" else "0")
    }
}
