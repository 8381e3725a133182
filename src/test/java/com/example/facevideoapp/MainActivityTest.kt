/*
 * Robolectric tests of MainActivity at launch. With no activation saved and no files picked, they
 * check which controls are enabled. With the app flagged debuggable, they check that the security
 * failure toast appears while the main screen still opens.
 */
package com.example.facevideoapp

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheMainScreen() {
        ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithText("智能换脸").assertExists()
        compose.onNodeWithText("未激活").assertExists()
        compose.onNodeWithText("激活").assertIsEnabled()
        compose.onNodeWithText("选择视频").assertIsEnabled()
        compose.onNodeWithText("选择图片").assertIsEnabled()
        // With no files picked, neither start nor stop can be pressed.
        compose.onNodeWithText("开始").assertIsNotEnabled()
        compose.onNodeWithText("停止").assertIsNotEnabled()
        compose.onNodeWithText("清空").assertIsEnabled()
        // A normal start shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedSecurityCheckShowsToastAndStillOpens() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // FLAG_DEBUGGABLE is the bit SecurityManager.initSecurity tests, so its check fails on
        // this launch.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE

        ActivityScenario.launch(MainActivity::class.java)

        assertEquals("应用安全检查失败", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("智能换脸").assertExists()
    }
}
