/*
 * Keeps the app-lock switch in the local database's key-value store as "1" or "0".
 */
package com.zenronex.app.data

import android.content.Context

/**
 * App-Sperre. Standardmäßig aus.
 */
object LockSettings {
    private const val KEY = "app_lock_enabled"

    /**
     * A missing or any other stored value reads as off.
     */
    fun isEnabled(context: Context): Boolean =
        ZenronexDb.get(context).kvGet(KEY) == "1"

    fun setEnabled(context: Context, enabled: Boolean) {
        ZenronexDb.get(context).kvPut(KEY, if (enabled) "1" else "0")
    }
}
