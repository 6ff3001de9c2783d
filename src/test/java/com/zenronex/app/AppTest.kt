package com.zenronex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.zenronex.app.data.DeliveryClient
import com.zenronex.relay.RelayServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the job tests: one replacement relay server for the whole run (the app reads its address once),
 * and a fresh phone per test. Robolectric gives each test a new application and data folder, so the app's
 * process-wide singletons are reset here as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Speaker::class, VideoScreen::class, Camera::class, Film::class])
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var phone: Phone

    val server: RelayServer get() = SERVER

    val bob: Other get() = bobFor(javaClass.name)

    @Before
    fun freshPhone() {
        SERVER
        Phone.resetProcess()
        phone = Phone(compose)
        // the person allowed notifications when the app first asked
        org.robolectric.Shadows.shadowOf(phone.app as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopPhone() {
        phone.stop()
        phone.network(true)
        DeliveryClient.stop()
        if (bobOf?.first == javaClass.name) bob.peer.home()
    }

    companion object {
        class Other(val peer: Peer, val id: String)

        /** The other phone ("Bob" in the tests), new for each test class, so its chat list stays short. */
        private var bobOf: Pair<String, Other>? = null

        init {
            Runtime.getRuntime().addShutdownHook(Thread { bobOf?.second?.peer?.close() })
        }

        @Synchronized
        fun bobFor(testClass: String): Other = bobOf?.takeIf { it.first == testClass }?.second ?: run {
            bobOf?.second?.peer?.close()
            val peer = Peer(SERVER.baseUrl)
            Other(peer, peer.register(SERVER.newInviteToken())).also { bobOf = testClass to it }
        }

        /** The server's update folder: tests put manifests and APKs here. */
        val UPDATES: java.io.File by lazy { java.nio.file.Files.createTempDirectory("updates").toFile() }

        val SERVER: RelayServer by lazy {
            RelayServer(0, UPDATES).apply {
                start()
                System.setProperty("zenronex.baseUrl", baseUrl)
                System.setProperty("zenronex.wsUrl", wsUrl)
            }
        }
    }
}
