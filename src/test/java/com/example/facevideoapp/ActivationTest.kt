/*
 * Robolectric tests of the activation flow with StubServers in place before each test. They cover
 * how saved records are judged locally: permanent, hours or days left, expired, unparsable, and a
 * changed device model. They also cover what the main screen shows. Under these stub servers, the
 * code ABCD-1234 is refused at activation, and server re-verification of CODE-1 fails, clearing
 * the saved record.
 */
package com.example.facevideoapp

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.facevideoapp.data.ActivationStatus
import com.example.facevideoapp.ui.ActivationActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * The rule starts no activity itself; each test launches one through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun useStubServers() = StubServers.use()

    @Test
    fun mainScreenShowsSavedActivation() {
        // The extra hour keeps the remaining count at five days even though some milliseconds pass
        // between saving and the screen's check.
        activationService().saveActivationStatus("CODE-1", expiryIn(5 * DAY + 60 * 60 * 1000))

        ActivityScenario.launch(MainActivity::class.java)

        // The status line carries more text, so the match is by substring.
        compose.onNodeWithText("已激活 (剩余5天)", substring = true).assertExists()
        compose.onNodeWithText("到期时间", substring = true).assertExists()
        // This is an exact match, so only a button labelled just "激活" counts; an activated user
        // does not get one.
        compose.onNodeWithText("激活").assertDoesNotExist()
        compose.onNodeWithText("开始").assertExists()
    }

    @Test
    fun localStatusRules() {
        val service = activationService()

        service.saveActivationStatus("CODE-1", "永久")
        assertEquals("已激活 (永久有效)", service.checkLocalActivationStatus().message)

        // 5 h 30 min left is under a day, so it is reported in hours: "剩余5小时" plus whatever
        // follows.
        service.saveActivationStatus("CODE-1", expiryIn(5 * 60 * 60 * 1000 + 30 * 60 * 1000))
        assertEquals(ActivationStatus.ACTIVATED, service.checkLocalActivationStatus().status)
        assert(service.checkLocalActivationStatus().message.startsWith("已激活 (剩余5小时)"))

        // An expiry one day in the past reports EXPIRED and also deletes the saved record.
        service.saveActivationStatus("CODE-1", expiryIn(-DAY))
        assertEquals(ActivationStatus.EXPIRED, service.checkLocalActivationStatus().status)
        assertNull(service.loadActivationStatus())

        // An expiry that is neither "永久" nor a parsable date reports INVALID.
        service.saveActivationStatus("CODE-1", "not a date")
        assertEquals(ActivationStatus.INVALID, service.checkLocalActivationStatus().status)

        service.saveActivationStatus("CODE-1", "永久")
        // After Build.MODEL changes, a record saved on the old model no longer counts and is
        // removed.
        ShadowBuild.setModel("another-phone")
        assertEquals(ActivationStatus.NOT_ACTIVATED, service.checkLocalActivationStatus().status)
        assertNull(service.loadActivationStatus())
    }

    @Test
    fun activationCodeIsRefusedByTheServer() {
        ActivityScenario.launch(ActivationActivity::class.java)
        // The confirm button stays disabled until a code has been typed.
        compose.onNodeWithText("确定激活").assertIsNotEnabled()

        compose.onNodeWithText("请输入激活码").performTextInput("ABCD-1234")
        compose.onNodeWithText("确定激活").performClick()

        // The activation call finishes asynchronously, so the test waits for a toast before
        // reading it.
        compose.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("激活失败：激活码无效", ShadowToast.getTextOfLatestToast())
        // A refused code leaves no record saved.
        assertNull(activationService().loadActivationStatus())
    }

    @Test
    fun cancelReturnsCanceled() {
        // launchActivityForResult makes the result code readable; use() closes the scenario
        // afterwards.
        ActivityScenario.launchActivityForResult(ActivationActivity::class.java).use { scenario ->
            compose.onNodeWithText("取消").performClick()

            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        }
    }

    @Test
    fun activationButtonOpensActivationAndOkRefreshesStatus() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("激活").performClick()

        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ActivationActivity::class.java.name, started.intent.component?.className)
            // The record is saved before RESULT_OK is delivered, so the refresh triggered by the
            // result reads the permanent activation.
            activationService().saveActivationStatus("CODE-1", "永久")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }

        compose.onNodeWithText("已激活 (永久有效)").assertExists()
    }

    @Test
    fun serverReverificationClearsRefusedActivation() = runBlocking {
        val service = activationService()
        service.saveActivationStatus("CODE-1", "永久")

        // checkActivationStatus asks the server. The refusal overrides the local permanent record,
        // which is deleted.
        val info = service.checkActivationStatus()

        assertEquals(ActivationStatus.NOT_ACTIVATED, info.status)
        assertEquals("激活码已失效，请重新激活", info.message)
        assertNull(service.loadActivationStatus())

        service.saveActivationStatus("CODE-1", expiryIn(DAY * 3))
        // validateActivationBeforeUse also asks the server, so a record with three days left is
        // still rejected and cleared. It returns a (valid, message) pair.
        val (valid, message) = service.validateActivationBeforeUse()
        assertFalse(valid)
        assertEquals("激活码已失效，请重新激活", message)
        assertNull(service.loadActivationStatus())
    }
}
