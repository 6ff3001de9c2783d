package com.zenronex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.zenronex.app.data.DeliveryClient
import com.zenronex.app.data.ZenronexDb
import com.zenronex.relay.RelayServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the job tests: one replacement relay server for the whole run (the app reads its address once),
 * and a fresh phone per test. Robolectric gives each test a new application and data folder, so the app's
 * process-wide singletons are reset here as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var phone: Phone

    val server: RelayServer get() = SERVER

    @Before
    fun freshPhone() {
        SERVER
        ZenronexDb.closeAndReset()
        for ((owner, field) in RESETS) {
            val f = owner.getDeclaredField(field).apply { isAccessible = true }
            f.set(if (java.lang.reflect.Modifier.isStatic(f.modifiers)) null else owner.getField("INSTANCE").get(null), f.type.kotlin.javaPrimitiveType?.let { false })
        }
        phone = Phone(compose)
    }

    @After
    fun stopPhone() {
        phone.stop()
        DeliveryClient.stop()
    }

    companion object {
        /** Process-wide caches of the app that a new process starts without. */
        private val RESETS = listOf(
            com.zenronex.app.data.ChatRepository::class.java to "instance",
            com.zenronex.app.data.ThemeSettings::class.java to "loaded",
            com.zenronex.app.data.UpdateSettings::class.java to "loaded",
        )

        val SERVER: RelayServer by lazy {
            RelayServer().apply {
                start()
                System.setProperty("zenronex.baseUrl", baseUrl)
                System.setProperty("zenronex.wsUrl", wsUrl)
            }
        }
    }
}
