/*
 * Holds helpers shared by the three ControlActivity test classes, along with the LY-family tests.
 * openControl binds AppService for the app, connects the rule's camera, opens the screen and idles
 * 3 s. leave destroys the screen unless the test already has, and visible and field read view
 * state and private fields. The tests drive the title, live player, photos, camera switch,
 * full-screen layout, rec indicator, album and settings buttons, Wi-Fi loss, and the map panel.
 * They also cover moving the process between mobile data and the camera's Wi-Fi when the map
 * reloads.
 */
package cn.renvofen.zs.ui.camera

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.renvofen.gpsmap.delegate.GaoDeMapFragment
import cn.renvofen.zs.App
import cn.renvofen.zs.AppService
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.album.CameraAlbumActivity
import cn.renvofen.zs.ui.camera.preferences.PreferencesActivity
import cn.renvofen.zs.ui.dialog.SelectSDCardTypeBottomDialog
import com.solnevo.camera.gpsparser.CoordinateConverter
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import m.mifan.acase.mstare.player.IjkLivePlayerView
import m.mifan.acase.onMain
import m.mifan.ui.widget.SimpleToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

/**
 * Connects the rule's camera as ConnectionViewModel does and opens the control screen as the
 * device list does; the system's side of App.connectService hands on AppService's binder.
 */
internal fun openControl(rule: CameraRule, connected: () -> Unit = {}): ActivityController<ControlActivity> {
    Screens.grantAllPermissions()
    val app = RuntimeEnvironment.getApplication()
    // Under Robolectric, bindService delivers only a binder registered for the component, so
    // AppService is set up here and its onBind result is registered for it.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AppService::class.java),
        Robolectric.setupService(AppService::class.java).onBind(Intent())
    )
    val case = rule.connectCase()
    // Connecting happens on the main thread before the activity exists, so the screen opens on a
    // connected camera.
    onMain { case.connectTo() }
    // A test hook that runs after the connection and before the screen is built, for example to
    // stop the camera.
    connected()
    val controller = Robolectric.buildActivity(ControlActivity::class.java, Intent(app, ControlActivity::class.java)).setup()
    // Three seconds of looper time, with real sleeps between steps, let the player, the event
    // connection and the heartbeats start before the tests assert.
    Screens.idle(3000)
    return controller
}

/**
 * getDeclaredField only finds fields declared on the object's own class, not inherited ones. It
 * throws if the name is missing, and the !! throws if the value is null.
 */
internal fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

/** Leaves the screen as a user does, if the test has not. */
internal fun leave(controller: ActivityController<ControlActivity>) {
    // The guard makes a second call a no-op, since the map test calls close() itself before @After
    // runs it again.
    if (!controller.get().isDestroyed) controller.pause().stop().destroy()
}

/**
 * The cast fails unless a GaoDeMapFragment fills the map container, and the !! fails if it has no
 * map yet.
 */
private fun ControlActivity.map() = (supportFragmentManager.findFragmentById(R.id.viewMapContainer) as GaoDeMapFragment).map!!

private fun ControlActivity.actionRowParams() = findViewById<View>(R.id.actionRecPhoLy).layoutParams as ConstraintLayout.LayoutParams

/**
 * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
 */
internal fun ControlActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.LY)

    private lateinit var controller: ActivityController<ControlActivity>

    private fun open(): ControlActivity = openControl(rule).also { controller = it }.get()

    @After
    fun close() = leave(controller)

    /**
     * Counts entries in the camera's Photo folder; the !! fails if the folder does not exist.
     */
    private fun photos() = File(rule.folder, "Photo").list()!!.size

    @Test
    fun opensOnTheCameraAndStopsWhenLeft() {
        val activity = open()
        assertEquals(rule.camera.wifiName, Screens.text(activity, R.id.viewTextTitle))
        assertTrue(activity.visible(R.id.viewSwitchShot))
        assertTrue(activity.visible(R.id.viewStateRec))
        val player = activity.findViewById<FrameLayout>(R.id.viewPlayerContainer).getChildAt(0) as IjkLivePlayerView
        assertTrue(player.isPlaying())
        assertFalse(activity.visible(R.id.viewPlayerBack))
        assertEquals(1, rule.camera.eventClients)
        idleUntil { rule.camera.heartbeats > 0 }

        // After destroy, the screen must drop its event client, the service connection and the
        // live playback.
        controller.pause().stop().destroy()
        idleUntil { rule.camera.eventClients == 0 }
        assertFalse(App.serviceConnected)
        assertFalse(player.isPlaying())
    }

    @Test
    fun takesAPhotoWithTheShutterSound() {
        val activity = open()
        Screens.click(activity.findViewById(R.id.viewActionCapture), 2000)
        // One capture is expected to leave two files in Photo, the same count the landscape
        // capture checks.
        assertEquals(2, photos())
        assertEquals(activity.getString(R.string.shot_success), ShadowToast.getTextOfLatestToast())
        val pool = activity.field("viewModel").field("soundPool") as SoundPool
        // The shadow pool does not complete loads by itself. Reporting photo_sound as loaded lets
        // anything waiting on the load run before the play check.
        shadowOf(pool).notifyResourceLoaded(R.raw.photo_sound, true)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.photo_sound))
    }

    @Test
    fun noCardNoPhoto() {
        // One camera and no card: the rec indicator and the switch button must both be hidden, and
        // a capture must be refused.
        rule.camera.cameras = 1
        rule.camera.cardInserted = false
        val activity = open()
        assertFalse(activity.visible(R.id.viewStateRec))
        assertFalse(activity.visible(R.id.viewSwitchShot))
        Screens.click(activity.findViewById(R.id.viewActionCapture))
        assertEquals(activity.getString(R.string.case_ui_core_no_scard), ShadowToast.getTextOfLatestToast())
        assertEquals(0, photos())
    }

    @Test
    fun switchesTheCamera() {
        val activity = open()
        // The 1.5 s idle gives the switch time to reach the camera.
        Screens.click(activity.findViewById(R.id.viewSwitchShot), 1500)
        assertEquals(1, rule.camera.cameraId)
    }

    @Test
    fun fullScreenTurnsTheScreenAndUsesItsOwnButtons() {
        val activity = open()
        Screens.click(activity.findViewById(R.id.viewFullScreen))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Robolectric does not rotate on a requested orientation, so the test applies the
        // landscape qualifier and the configuration change itself.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertFalse(activity.visible(R.id.viewToolbar))
        assertFalse(activity.visible(R.id.viewActionCapture))
        assertTrue(activity.visible(R.id.viewActionCaptureLandscape))
        // In landscape only the landscape switch and capture buttons are shown, and the test
        // drives them instead of the portrait ones.
        assertTrue(activity.visible(R.id.viewSwitchShot1))
        Screens.click(activity.findViewById(R.id.viewSwitchShot1), 1500)
        assertEquals(1, rule.camera.cameraId)
        Screens.click(activity.findViewById(R.id.viewActionCaptureLandscape), 2000)
        assertEquals(2, photos())
    }

    @Test
    fun recIndicatorFollowsTheCamerasRecordEvents() {
        val activity = open()
        rule.camera.recording = false
        idleUntil { !activity.visible(R.id.viewStateRec) }
        rule.camera.recording = true
        idleUntil { activity.visible(R.id.viewStateRec) }
    }

    @Test
    fun albumButtonOpensTheCameraAlbum() {
        val activity = open()
        Screens.click(activity.findViewById(R.id.viewActionAlbum), 1000)
        assertEquals(CameraAlbumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun albumAsksWhichCardWhenTheCameraHasEmmcAndTf() {
        rule.camera.emmc = true
        val activity = open()
        Screens.click(activity.findViewById(R.id.viewActionAlbum), 1000)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<SelectSDCardTypeBottomDialog>().single()
        Screens.click(dialog.dialog!!.findViewById(R.id.viewEMMC), 2000)
        // Choosing eMMC stores card type 0 on CameraAlbumActivity before the album starts.
        assertEquals(0, CameraAlbumActivity.selectCardType)
        assertEquals(CameraAlbumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsButtonStopsRecordingAndOpensTheSettings() {
        val activity = open()
        activity.findViewById<SimpleToolbar>(R.id.viewToolbar).findViewById<View>(R.id.viewAction1).performClick()
        // The two seconds cover the stop-recording request reaching the camera before the settings
        // screen starts.
        Screens.idle(2000)
        assertFalse(rule.camera.recording)
        assertEquals(PreferencesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun closesWhenTheWifiIsLost() {
        val activity = open()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every registered network callback hears the active network lost, as the system would
        // report on a Wi-Fi drop.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        Screens.idle()
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.case_ui_core_lost_device), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mapPanelShowsThePhonesLocation() {
        val locations = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is enabled before opening, so the screen shows the map panel from the
        // start.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = open()
        assertTrue(activity.visible(R.id.mapLy))
        // While the map panel is open, the action row has no top-to-bottom constraint; once it
        // closes, the row sits below the player container.
        assertEquals(ConstraintLayout.LayoutParams.UNSET, activity.actionRowParams().topToBottom)
        var map = activity.map()
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 4f; speed = 10f; time = System.currentTimeMillis()
        })
        // The converter takes longitude then latitude and returns them in that order, so gcj[1] is
        // compared with latitudes and gcj[0] with longitudes.
        val gcj = CoordinateConverter.wgs84ToGcj02(121.4737, 31.2304)
        idleUntil { map.markers.isNotEmpty() }
        assertEquals(gcj[1], map.cameraPosition.target!!.latitude, 1e-9)
        assertEquals(gcj[0], map.markers[0].position!!.longitude, 1e-9)
        // With an accuracy of 4 m, the GPS signal icon is expected at level 3.
        assertEquals(3, activity.findViewById<ImageView>(R.id.gps_signal).drawable.level)

        Screens.click(activity.findViewById(R.id.viewMapClose))
        assertFalse(activity.visible(R.id.mapLy))
        // Closing removes the map fragment, clears the old map's markers and unregisters every
        // location listener.
        assertFalse(activity.supportFragmentManager.findFragmentById(R.id.viewMapContainer) is GaoDeMapFragment)
        assertTrue(map.markers.isEmpty())
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
        assertEquals(R.id.viewPlayerContainer, activity.actionRowParams().topToBottom)

        // The map icon opens it again, on the phone's last fix.
        Screens.click(activity.findViewById(R.id.viewIconMap))
        // Reopening adds a new fragment, so the map is fetched again rather than reusing the old
        // one.
        map = activity.map()
        // The marker must appear at the last fix with the overlay gone, without any new location
        // being simulated.
        idleUntil { map.markers.isNotEmpty() && !activity.visible(R.id.mapOverlay) }
        assertEquals(gcj[1], map.markers[0].position!!.latitude, 1e-9)

        // Leaving the screen with the map open stops the phone's GPS.
        close()
        // close() here runs leave, so the screen is destroyed with the map open and the location
        // listeners must be gone.
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
    }

    @Test
    fun reloadMapGoesOverMobileDataAndBackToTheCamerasWifi() {
        val activity = open()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = connectivity.activeNetwork!!
        val map = activity.map()
        // The system answers the app's next network request.
        fun answer(network: Network, ask: () -> Unit) {
            // Snapshots the callbacks first, so the one the app registers during ask can be told
            // apart and answered alone; single() fails if none or several appear.
            val before = shadowOf(connectivity).networkCallbacks.toSet()
            ask()
            idleUntil { (shadowOf(connectivity).networkCallbacks - before).isNotEmpty() }
            (shadowOf(connectivity).networkCallbacks - before).single().onAvailable(network)
            Screens.idle()
        }
        // Network 100 plays mobile data: clicking the offline map download must bind the process
        // to it and rebuild the map.
        answer(ShadowNetwork.newInstance(100)) { activity.findViewById<View>(R.id.viewDownloadOfflineMap).performClick() }
        assertEquals(100, shadowOf(connectivity.boundNetworkForProcess).netId)
        assertTrue(activity.map() !== map)
        // The ask is empty because the app files its request for the camera's Wi-Fi on its own;
        // answering it must bind the process back to that network.
        answer(wifi) {}
        assertEquals(wifi, connectivity.boundNetworkForProcess)
    }
}
