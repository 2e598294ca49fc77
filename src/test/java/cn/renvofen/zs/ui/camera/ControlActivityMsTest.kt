/*
 * Tests ControlActivity against an MS-family camera rule, opened through openControl and left
 * through leave after each test. The tests check the title and the live player, a single event
 * client with heartbeats, and card insert and remove events driving the rec indicator and the
 * no-card check on capture. One test sets a device type and checks the record state after the
 * status refresh and a photo landing on the card.
 */
package cn.renvofen.zs.ui.camera

import android.widget.FrameLayout
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import m.mifan.acase.mstare.player.IjkLivePlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class ControlActivityMsTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.MS)

    private lateinit var controller: ActivityController<ControlActivity>

    /**
     * Keeps the controller so that close() can destroy the screen after the test.
     */
    private fun open(): ControlActivity = openControl(rule).also { controller = it }.get()

    @After
    fun close() = leave(controller)

    @Test
    fun opensOnTheCamera() {
        val activity = open()
        assertEquals(rule.camera.wifiName, Screens.text(activity, R.id.viewTextTitle))
        assertTrue((activity.findViewById<FrameLayout>(R.id.viewPlayerContainer).getChildAt(0) as IjkLivePlayerView).isPlaying())
        // Exactly one event client right after opening: the screen subscribes once.
        assertEquals(1, rule.camera.eventClients)
        idleUntil { rule.camera.heartbeats > 0 }
    }

    @Test
    fun cardEventsDriveTheRecIndicatorAndThePhotoCheck() {
        // One camera, recording, so the rec indicator starts visible and follows the card events
        // below.
        rule.camera.cameras = 1
        rule.camera.recording = true
        val activity = open()
        assertTrue(activity.visible(R.id.viewStateRec))
        rule.camera.cardInserted = false
        idleUntil { !activity.visible(R.id.viewStateRec) }
        // With the card out, a capture must be refused with the no-card toast.
        Screens.click(activity.findViewById(R.id.viewActionCapture))
        assertEquals(activity.getString(R.string.case_ui_core_no_scard), ShadowToast.getTextOfLatestToast())
        rule.camera.cardInserted = true
        idleUntil { activity.visible(R.id.viewStateRec) }
    }

    @Test
    fun statusRefreshShowsTheRecordStateAndKeepsTheCard() {
        // A device type value passed to the camera's settings before the screen opens.
        rule.camera.settings["DeviceType"] = "OL_SSC8629Q_D180"
        rule.camera.cameras = 1
        val activity = open()
        idleUntil { !activity.visible(R.id.viewStateRec) }
        assertFalse(rule.camera.recording)
        // A 2 s idle gives the capture time to finish, after which exactly one file is expected in
        // the camera's Photo folder.
        Screens.click(activity.findViewById(R.id.viewActionCapture), 2000)
        assertEquals(activity.getString(R.string.shot_success), ShadowToast.getTextOfLatestToast())
        assertEquals(1, File(rule.folder, "Photo").list()!!.size)
    }
}
