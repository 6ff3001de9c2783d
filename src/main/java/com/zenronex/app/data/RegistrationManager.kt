package com.zenronex.app.data

import android.content.Context
import com.zenronex.app.crypto.KeyGenerator

/** Full device registration: key generation, account creation, key upload. */
object RegistrationManager {
    /** Registers this device against the server. Throws on network or parse failure. */
    fun register(context: Context, inviteToken: String): Account {
        // Each step throws on failure, so the account is saved locally only after key upload
        // succeeded.
        val registration = KeyGenerator.generateAndPersist(context)
        val account = ZenronexApi.register(inviteToken, registration.registrationId, registration.identityKeyB64)
        ZenronexApi.uploadKeys(account.authToken, registration)
        RegistrationStore.save(context, account)
        return account
    }
}
