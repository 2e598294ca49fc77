/*
 * Drives the control screen against an LY-family camera supplied by the JUnit rule. It first
 * registers AppService's binder with Robolectric so that binding to the service succeeds, connects
 * the rule's case on the main thread, then builds ControlTestActivity and waits for the live
 * player to play. After that it checks, in order, the map views, the REC mark following the
 * camera's recording flag, the capture toast, the camera switch and the first action opening
 * preferences. Each step reads state that the steps before it left on the one activity and on the
 * one camera, so their order matters.
 */
package cn.renvofen.zs.ui.camera

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import cn.renvofen.zs.AppService
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.preferences.PreferencesActivity
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import m.mifan.acase.mstare.player.IjkLivePlayerView
import m.mifan.acase.onMain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

/** The control screen of another version, started directly on the Ly stand-in camera. */
@RunWith(RobolectricTestRunner::class)
class ControlTestActivityTest {

    /**
     * The rule supplies the camera whose recording, heartbeats, eventClients and cameraId the test
     * both sets and reads through camera.camera.
     */
    @get:Rule
    val camera = CameraRule(StandInCamera.Family.LY)

    @Test
    fun liveViewEventsPhotoSwitchMapAndSettings() {
        Screens.grantAllPermissions()
        // The system's side of App.connectService: AppService's binder.
        val app = RuntimeEnvironment.getApplication()
        // Without this registration, bindService under Robolectric has no service to connect to.
        // The binder of a freshly set up AppService is what the app receives.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AppService::class.java), Robolectric.setupService(AppService::class.java).onBind(Intent()))
        // The case is connected before the activity is built, so the screen starts against an
        // already connected camera.
        val case = camera.connectCase()
        onMain { case.connectTo() }
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(ControlTestActivity::class.java).setup()
        val activity = controller.get()
        val player = activity.findViewById<FrameLayout>(R.id.viewPlayerContainer)
        // The player view is added to the container at run time, so the cast is nullable and the
        // wait retries until the first child is an IjkLivePlayerView that reports playing.
        idleUntil { (player.getChildAt(0) as? IjkLivePlayerView)?.isPlaying() == true }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewIconMap).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapLy).visibility)

        // The heartbeat and the camera's events: recording (stopped, then started) shows the REC mark.
        idleUntil { camera.camera.heartbeats > 0 && camera.camera.eventClients > 0 }
        // Setting false and waiting for GONE first makes the later VISIBLE a change the screen
        // reacted to, not a mark it showed from the start.
        camera.camera.recording = false
        idleUntil { activity.findViewById<View>(R.id.viewStateRec).visibility == View.GONE }
        camera.camera.recording = true
        idleUntil { activity.findViewById<View>(R.id.viewStateRec).visibility == View.VISIBLE }

        Screens.click(activity.findViewById(R.id.viewActionCapture))
        // The toast is compared with the app's own string resource, so the check holds in any
        // locale.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.shot_success) }

        // The id is read before the click so that the wait below detects any change, whatever the
        // new id is.
        val cameraId = camera.camera.cameraId
        Screens.click(activity.findViewById(R.id.viewSwitchShot))
        idleUntil { camera.camera.cameraId != cameraId }

        Screens.click(activity.findViewById(R.id.viewAction1))
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line can still take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PreferencesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Taking the activity down through pause, stop and destroy ends the test without leaving
        // it resumed.
        controller.pause().stop().destroy()
    }
}
