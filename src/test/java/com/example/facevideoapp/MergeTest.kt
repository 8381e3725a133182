/*
 * Robolectric tests of the pick, validate, merge, download and play flow on MainActivity. Each
 * test saves a permanent activation and uses StubServers. Picked files are written to a
 * TemporaryFolder and answered to the picker as file Uris. A few tests replace the server with a
 * local HttpServer and point the app at it through the system property. The activity and any
 * server are shut down after each test.
 */
package com.example.facevideoapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.facevideoapp.network.NetworkModule
import com.example.facevideoapp.viewmodel.MainViewModel
import com.example.facevideoapp.viewmodel.MainViewModelFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MergeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by useFakeServer. It stays null in tests that use the stub servers.
     */
    private var fakeServer: HttpServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * A permanent activation is saved first so the merge flow runs as an activated user.
     */
    @Before
    fun activateBehindTheLicenceCheck() {
        StubServers.use()
        activationService().saveActivationStatus("CODE-1", "永久")
    }

    @After
    fun closeActivityAndFakeServer() {
        scenario?.close()
        // stop(0) shuts the server down without waiting for open exchanges.
        fakeServer?.stop(0)
    }

    /**
     * Granting both media permissions up front lets the pick buttons go straight to the picker.
     * Pass grant = false to test the permission request.
     */
    private fun launch(grant: Boolean = true): ActivityScenario<MainActivity> {
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /**
     * The default content is the sample.mp4 asset, so video checks see a real video.
     * TemporaryFolder.newFile throws if the name already exists, so each call within a test needs
     * its own name.
     */
    private fun file(name: String, bytes: ByteArray = app.assets.open("sample.mp4").readBytes()) =
        folder.newFile(name).apply { writeBytes(bytes) }

    /** Taps a pick button and answers the picker (GetContent) with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, file: File): Intent {
        // The tap makes the activity start a GetContent request. Robolectric queues it instead of
        // showing a picker.
        compose.onNodeWithText(button).performClick()
        lateinit var request: Intent
        scenario.onActivity { activity ->
            request = shadowOf(activity).nextStartedActivityForResult.intent
            // Answering with RESULT_OK and a file Uri stands for the user choosing that file.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Seeing the file name means the copy has finished and the state has been updated.
        compose.waitForText(file.name)
        // Returned so callers can check the request's action and MIME type.
        return request
    }

    /**
     * The image is named face.jpg, so pickBoth can run only once per test before that name is
     * taken.
     */
    private fun pickBoth(scenario: ActivityScenario<MainActivity>, video: File = file("clip.mp4")) {
        pick(scenario, "选择视频", video)
        pick(scenario, "选择图片", file("face.jpg", byteArrayOf(1, 2, 3)))
    }

    private fun viewModel(scenario: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var viewModel: MainViewModel
        // ViewModelProvider returns the instance already held in the activity's ViewModelStore
        // under the default key. The factory is used only when none exists.
        scenario.onActivity { viewModel = ViewModelProvider(it, MainViewModelFactory(it))[MainViewModel::class.java] }
        return viewModel
    }

    /**
     * Runs a complete merge against the stub servers and returns once "融合结果预览" is on screen.
     */
    private fun mergeWithStub(): ActivityScenario<MainActivity> {
        val scenario = launch()
        pickBoth(scenario)
        compose.onNodeWithText("开始").performClick()
        compose.waitForText("融合结果预览")
        return scenario
    }

    /**
     * Walks the view tree depth first and collects every PlayerView.
     */
    private fun playerViews(view: View): List<PlayerView> = when (view) {
        is PlayerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { playerViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A face-video server that accepts every task and answers each query with [status]. */
    private fun useFakeServer(status: String, queries: AtomicInteger) {
        // Port 0 lets the system pick a free port, which is read back when setting the property.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The request body is read in full before answering so the client's upload completes. The
        // content length is sent exactly.
        fun reply(body: String) = { exchange: com.sun.net.httpserver.HttpExchange ->
            exchange.requestBody.readAllBytes()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Every submission succeeds with the fixed id job-1.
        server.createContext("/api/mvf", reply("""{"success":true,"requestId":"job-1"}"""))
        val answer = reply("""{"status":"$status","errorCode":"InvalidVideo"}""")
        // HttpServer contexts match by path prefix, so any job id under this path is counted and
        // gets the same answer.
        server.createContext("/api/query_result/") { queries.incrementAndGet(); answer(it) }
        server.start()
        fakeServer = server
        // This must be set before the activity creates its services, since the property is read
        // when each ApiService is built.
        System.setProperty(NetworkModule.SERVER_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
    }

    @Test
    fun pickVideoAsksForPermissionThenCopiesThePickedFile() {
        val scenario = launch(grant = false)
        compose.onNodeWithText("选择视频").performClick()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
            assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES), asked.toList())
            // Only the system's permission dialog was opened, no picker.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
            // Nothing else was queued, so no picker opened without the permissions.
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        }
        // The user grants both there and comes back to the app.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        // Passing through STARTED to RESUMED mimics the user returning from the permission dialog.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

        val request = pick(scenario, "选择视频", file("clip.mp4"))

        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("video/*", request.type)
        // The copy in cacheDir, named after the picked file, holds the same bytes as that file.
        assertTrue(File(app.cacheDir, "clip.mp4").readBytes().contentEquals(app.assets.open("sample.mp4").readBytes()))
    }

    @Test
    fun pickImageShowsItsName() {
        val scenario = launch()
        // A one-byte image is accepted at pick time; format and size are checked only when the
        // merge starts.
        val request = pick(scenario, "选择图片", file("face.png", byteArrayOf(9)))

        assertEquals("image/*", request.type)
        compose.onNodeWithText("face.png").assertExists()
    }

    @Test
    fun mergeDownloadsSavesAndPlaysTheResult() {
        // This takes a snapshot of the log list once the merge has finished.
        val logs = viewModel(mergeWithStub()).logMessages.value

        assertEquals("处理完成！", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("视频播放器").assertExists()
        // The result file name starts with merged_video_ and carries a varying suffix, so it is
        // matched by substring.
        compose.onNodeWithText("文件名: merged_video_", substring = true).assertExists()
        compose.onNodeWithText("开始").assertExists()
        assertTrue(logs.any { "视频下载完成" in it })
    }

    @Test
    fun resultSavedToTheGalleryIsTheFileThatIsPlayed() {
        // FakeMediaStore is registered for the MediaStore authority so that saving to the gallery
        // has a provider under Robolectric.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)

        val saved = viewModel(mergeWithStub()).downloadedVideoFile.value!!

        // The file being played holds exactly the sample asset's bytes.
        assertArrayEquals(app.assets.open("sample.mp4").readBytes(), saved.readBytes())
    }

    @Test
    fun serverFailureShowsAsFailed() {
        // PROCESS_FAILED on the first query is expected to show "处理失败".
        useFakeServer("PROCESS_FAILED", AtomicInteger())
        val scenario = launch()
        pickBoth(scenario)

        compose.onNodeWithText("开始").performClick()

        compose.waitForText("处理失败")
    }

    @Test
    fun stoppedTaskStaysStopped() {
        val queries = AtomicInteger()
        // PROCESS_WAITING keeps the task pending, so polling would go on until it is stopped.
        useFakeServer("PROCESS_WAITING", queries)
        val scenario = launch()
        pickBoth(scenario)
        compose.onNodeWithText("开始").performClick()
        // Waiting for the first query ensures polling has started before stop is pressed.
        compose.await { queries.get() == 1 }
        compose.waitForText("停止处理")

        compose.onNodeWithText("停止处理").performClick()
        // This advances the main looper's clock by two minutes. The count staying at 1 shows no
        // further query was sent in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))

        compose.onNodeWithText("已停止").assertExists()
        compose.onNodeWithText("停止处理").assertDoesNotExist()
        assertEquals(1, queries.get())
    }

    @Test
    fun clearEmptiesTheForm() {
        val scenario = launch()
        // The .txt extension makes validation fail, which leaves the form filled for the clear
        // test.
        pickBoth(scenario, file("clip.txt"))
        compose.onNodeWithText("开始").performClick()
        compose.waitForText("文件验证失败")

        compose.onNodeWithText("清空").performClick()

        // Both rows are back to "未选择", and the status reads "就绪".
        assertEquals(2, compose.onAllNodesWithText("未选择").fetchSemanticsNodes().size)
        compose.onNodeWithText("就绪").assertExists()
    }

    @Test
    fun validationRefusesWrongFormatsAndSizes() {
        val scenario = launch()
        // setLength makes a 121 MiB file without writing its bytes, which is above the 120 MB
        // video limit. The image is 21 MiB.
        val tooLargeVideo = folder.newFile("large.mp4").also { RandomAccessFile(it, "rw").use { f -> f.setLength(121L * 1024 * 1024) } }
        val tooLargeImage = folder.newFile("large.jpg").also { RandomAccessFile(it, "rw").use { f -> f.setLength(21L * 1024 * 1024) } }
        val logs = viewModel(scenario).logMessages

        // Each round pairs one bad file with a valid partner and the refusal text expected in the
        // log. The names differ because newFile refuses duplicates within a test.
        for ((video, image, refusal) in listOf(
            Triple(file("clip.txt"), file("face.jpg", byteArrayOf(1)), "不支持的视频格式"),
            Triple(tooLargeVideo, file("face2.jpg", byteArrayOf(1)), "视频文件过大"),
            Triple(file("clip2.mp4"), file("face.gif", byteArrayOf(1)), "不支持的图片格式"),
            Triple(file("clip3.mp4"), tooLargeImage, "图片文件过大")
        )) {
            pick(scenario, "选择视频", video)
            pick(scenario, "选择图片", image)
            compose.onNodeWithText("开始").performClick()
            compose.waitForText("文件验证失败")
            // The refusal text is also the assertion message, so a failure names the case that
            // failed.
            assertTrue(refusal, logs.value.any { refusal in it })
            // Clearing resets the form before the next round picks new files.
            compose.onNodeWithText("清空").performClick()
        }
    }

    @Test
    fun downloadActionDownloadsAgain() {
        val scenario = mergeWithStub()
        val logs = viewModel(scenario).logMessages
        // The result opens the player dialog on its own; "关闭" closes it so the buttons below can
        // be reached.
        compose.onNodeWithText("关闭").performClick()

        // The button may be off screen inside a scrolling column, so it is scrolled into view
        // first.
        compose.onNodeWithText("下载视频").performScrollTo().performClick()

        // A second "视频下载完成" entry shows the result was downloaded again.
        compose.await { logs.value.count { "视频下载完成" in it } == 2 }
    }

    @Test
    fun playerDialogOpensAndCloses() {
        mergeWithStub()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("视频播放器").assertDoesNotExist()

        // "全屏", "✕", "播放视频" and back each open or close the same player dialog. The preview stays
        // in place throughout.
        compose.onNodeWithText("全屏").performScrollTo().performClick()
        compose.onNodeWithText("视频播放器").assertExists()
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("视频播放器").assertDoesNotExist()

        compose.onNodeWithText("播放视频").performScrollTo().performClick()
        compose.onNodeWithText("视频播放器").assertExists()
        compose.onNodeWithText("文件名: merged_video_", substring = true).assertExists()
        Espresso.pressBack()
        compose.onNodeWithText("视频播放器").assertDoesNotExist()
        compose.onNodeWithText("融合结果预览").assertExists()
    }

    @Test
    fun playersShowANewResultWhileOpen() {
        val scenario = mergeWithStub()
        val viewModel = viewModel(scenario)
        val first = viewModel.downloadedVideoFile.value

        // A second result arrives while the preview and the player dialog stay open.
        scenario.onActivity { viewModel.startMerge() }
        compose.await { viewModel.downloadedVideoFile.value != first }
        compose.waitForIdle()

        // Only dialogs still showing are searched, which avoids picking up players from closed
        // dialogs.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        scenario.onActivity { activity ->
            val players = (dialogs + activity.window.decorView).flatMap { playerViews(it) }
            // Exactly two players are expected: one in the dialog and one in the preview.
            assertEquals(2, players.size)
            for (view in players) {
                // Both must have moved to the new result's file.
                assertEquals(viewModel.downloadedVideoFile.value!!.name, view.player!!.currentMediaItem!!.localConfiguration!!.uri.lastPathSegment)
            }
        }
    }
}
