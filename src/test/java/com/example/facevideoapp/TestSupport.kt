package com.example.facevideoapp

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.facevideoapp.network.NetworkModule
import com.example.facevideoapp.service.ActivationService
import facevideo.StubServer
import java.io.File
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

/** The device's media store, which Robolectric lacks: each inserted item is a file, whose path DATA gives. */
class FakeMediaStore : ContentProvider() {
    private val files = mutableListOf<File>()

    private fun file(uri: Uri) = files[ContentUris.parseId(uri).toInt() - 1]

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = File(context!!.filesDir, "media/" + values!!.getAsString(MediaColumns.RELATIVE_PATH)).apply { mkdirs() }
        files += File(dir, values.getAsString(MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
