/*
 * Robolectric test of MockApiService as a simulated server. A submitted job is recorded, reports
 * PROCESS_WAITING and survives cleanup. An unknown id fails with InvalidJobId. Downloads return
 * the sample.mp4 asset bytes for any id.
 */
package com.example.facevideoapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.facevideoapp.network.MockApiService
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockApiServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun simulatedServerCalls() = runTest {
        val service = MockApiService()

        val submitted = service.submitMergeTask("clip.mp4", "face.jpg", addWatermark = false, enhance = true, watermarkType = "CN")
        assertTrue(submitted.success)
        val jobId = submitted.requestId!!
        // The task record keeps the submitted video file name.
        assertEquals("clip.mp4", service.getTaskInfo(jobId)?.videoFileName)

        assertEquals("PROCESS_WAITING", service.queryResult(jobId).status)
        // An id that was never submitted is answered as a failure rather than an exception.
        val unknown = service.queryResult("no-such-job")
        assertEquals("PROCESS_FAILED", unknown.status)
        assertEquals("InvalidJobId", unknown.errorCode)

        assertArrayEquals(app.assets.open("sample.mp4").readBytes(), service.downloadVideo("any", app))

        // A task submitted moments ago is not yet expired, so cleanup keeps it.
        service.cleanupExpiredTasks()
        assertNotNull(service.getTaskInfo(jobId))
    }
}
