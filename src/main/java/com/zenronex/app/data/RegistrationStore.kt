/*
 * Writes the account's user ID and auth token to the local database's key-value store and reads
 * them back; save must run first, or the readers find nothing.
 */
package com.zenronex.app.data

import android.content.Context

/**
 * Persists the registration result. Token und User-ID liegen in der lokalen Datenbank.
 */
object RegistrationStore {
    private const val KEY_USER_ID = "user_id"
    private const val KEY_AUTH_TOKEN = "auth_token"

    fun save(context: Context, account: Account) {
        val db = ZenronexDb.get(context)
        db.kvPut(KEY_USER_ID, account.userId)
        db.kvPut(KEY_AUTH_TOKEN, account.authToken)
    }

    fun currentUserId(context: Context): String? =
        ZenronexDb.get(context).kvGet(KEY_USER_ID)

    /**
     * Unlike currentUserId, which returns null, this throws an IllegalStateException when no token
     * is stored.
     */
    fun authToken(context: Context): String =
        ZenronexDb.get(context).kvGet(KEY_AUTH_TOKEN)
            ?: error("Kein Auth-Token — nicht registriert?")
}
