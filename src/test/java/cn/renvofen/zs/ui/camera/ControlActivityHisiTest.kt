/*
 * Tests ControlActivity against a Hisi-family camera rule. Each test opens the screen through
 * openControl, which keeps its controller, and @After leaves it through leave. The tests cover the
 * live player and record events, switching the live view between the camera's two sources, and
 * closing the screen when the camera stops before the state read.
 */
package cn.renvofen.zs.ui.camera

import android.widget.FrameLayout
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import java.net.Socket
import m.mifan.acase.CameraRule
import m.mifan.acase.core.CaseManager
import m.mifan.acase.hisi.HisiCase
import m.mifan.acase.idleUntil
import m.mifan.acase.mstare.player.IjkLivePlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class ControlActivityHisiTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.HISI)

    private lateinit var controller: ActivityController<ControlActivity>

    /**
     * The connected hook runs after the camera connects but before the screen is built. The
     * controller is stored for close().
     */
    private fun open(connected: () -> Unit = {}): ControlActivity = openControl(rule, connected).also { controller = it }.get()

    /**
     * The live player is the first child of the player container; the cast fails if anything else
     * sits there.
     */
    private fun ControlActivity.player() = findViewById<FrameLayout>(R.id.viewPlayerContainer).getChildAt(0) as IjkLivePlayerView

    @After
    fun close() = leave(controller)

    @Test
    fun opensOnTheCameraAndFollowsItsRecordEvents() {
        rule.camera.recording = true
        val activity = open()
        assertEquals(rule.camera.wifiName, Screens.text(activity, R.id.viewTextTitle))
        assertTrue(activity.player().isPlaying())
        // Waits for the screen's event subscription to reach the camera and for the rec indicator
        // to show recording.
        idleUntil { rule.camera.eventClients == 1 && activity.visible(R.id.viewStateRec) }
        rule.camera.recording = false
        idleUntil { !activity.visible(R.id.viewStateRec) }
        controller.pause().stop().destroy()
        // After destroy, the event connection must be closed on the camera's side.
        idleUntil { rule.camera.eventClients == 0 }
        val phone = (CaseManager.activeCase as HisiCase).getAvailableIPv4Address()
        // Opening a socket to port 9002 on the phone's own IPv4 address must fail, which means
        // nothing is listening there after the screen is gone.
        assertTrue(runCatching { Socket(phone, 9002).close() }.isFailure)
    }

    @Test
    fun switchRestartsTheLiveViewOnTheOtherCamera() {
        rule.camera.settings["rtspswitch"] = "YES"
        val activity = open()
        // Before the switch the stream URL ends in "/0"; after it, "/1", matching cameraId 1.
        assertTrue(activity.player().field("currentUrl").toString().endsWith("/0"))
        Screens.click(activity.findViewById(R.id.viewSwitchShot), 2000)
        assertEquals(1, rule.camera.cameraId)
        assertTrue(activity.player().isPlaying())
        assertTrue(activity.player().field("currentUrl").toString().endsWith("/1"))
    }

    @Test
    fun aFailedStateReadClosesTheScreen() {
        // Stopping the camera between connecting and opening makes the screen's state read fail,
        // which must finish the screen with the sync-error toast.
        val activity = open { rule.camera.stop() }
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.case_ui_core_sync_state_error), ShadowToast.getTextOfLatestToast())
    }
}
