package com.zenronex.app.data

/**
 * Видимое состояние приложения + id открытого чата.
 */
object AppVisibility {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile var appVisible: Boolean = false
    @Volatile var visibleChatId: String? = null
}
