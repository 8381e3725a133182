package com.example.facevideoapp

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.facevideoapp.network.NetworkModule
import com.example.facevideoapp.service.ActivationService
import facevideo.StubServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.Shadows.shadowOf

/** The stand-in servers of stubs/ on a free port, with the app's setting pointed at them. */
object StubServers {
    val url: String by lazy { "http://127.0.0.1:${StubServer.start(0).address.port}/" }

    fun use() {
        System.setProperty(NetworkModule.SERVER_URL_PROPERTY, url)
    }
}

fun activationService() = ActivationService(ApplicationProvider.getApplicationContext())

/** Expiry text in the app's format, [millis] from now. */
fun expiryIn(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + millis))

const val DAY = 24 * 60 * 60 * 1000L

/** Waits for work that other threads hand to the main looper, which Robolectric runs only when asked. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.waitForText(text: String) = await {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
