/*
 * Covers adding a device from the home fragment in MainActivity against the LY-family camera:
 * connecting and saving, the location permission and service checks, wrong Wi-Fi, a failed
 * connection and the first-start guide. openHome sets permissions, location providers and the
 * first-start flag before launching, because the app reads them as it starts. It then reaches home
 * through the toolbar's add-device menu item. addDevice taps the add button, and the tests read
 * the latest dialog, the started intent, Hawk's "deviceList" and the navigation destination.
 */
package cn.renvofen.zs.ui.home

import android.Manifest
import android.app.Activity
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.MainActivity
import cn.renvofen.zs.ui.camera.ControlActivity
import com.orhanobut.hawk.Hawk
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.camera.StandInCamera

/** Home: add a device on the Ly stand-in camera, the guide on the first start. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val camera = CameraRule(StandInCamera.Family.LY)

    private lateinit var activity: MainActivity

    /** The device list, then its menu's add device: home. */
    private fun openHome(granted: Boolean = true, firstStart: Boolean = false) {
        if (granted) Screens.grantAllPermissions()
        location(true)
        // Unless a first start is wanted, the flag is cleared before launch so that adding a
        // device skips the guide.
        if (!firstStart) App.sInstance.setStartAppFirst(false)
        activity = Screens.launch(MainActivity::class.java)
        Screens.idle()
        // The app opens on the device list, so home is reached through its menu; the assertion
        // fails early if that navigation changes.
        activity.findViewById<Toolbar>(R.id.topTitle).menu.performIdentifierAction(R.id.menuAddDevice, 0)
        Screens.idle()
        assertEquals(R.id.homeFragment, destination())
    }

    private fun location(on: Boolean) {
        // The GPS and network providers are switched together, so a check on either one sees the
        // same state.
        val lm = camera.context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    private fun destination() = Navigation.findNavController(activity, R.id.navHostFragment).currentDestination!!.id

    private fun addDevice() = Screens.click(activity.findViewById(R.id.viewActionAdd))

    private fun dialogMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun addDeviceConnectsSavesAndOpensControl() {
        openHome()
        addDevice()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ControlActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf(DeviceBean(camera.camera.wifiName, true, "192.168.1.254", "02:00:00:00:00:00")),
            Hawk.get<List<DeviceBean>>("deviceList"))
        assertEquals(R.id.deviceListFragment, destination())
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerDevice).adapter!!.itemCount == 1 }
    }

    @Test
    fun addDeviceAsksForLocationPermissionAndService() {
        openHome(granted = false)
        addDevice()
        // Without permissions the first response is an explanation dialog; only its positive
        // button makes the request, with fine location first in the array.
        assertEquals(activity.getString(R.string.text_location_permission_trip_2), dialogMessage())
        Screens.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        Screens.grantAllPermissions()
        // Once permission is granted, the next check is the location service, reached from the
        // same add button.
        location(false)
        addDevice()
        assertEquals(activity.getString(R.string.text_please_open_location_service), dialogMessage())
    }

    @Test
    fun addDeviceOffTheCameraWifiOrOnFailureShowsADialog() {
        openHome()
        camera.setGateway("192.168.43.1")
        addDevice()
        assertEquals(activity.getString(cn.renvofen.caeuicore.R.string.case_ui_core_check_wifi), dialogMessage())

        camera.setGateway("192.168.1.254")
        // Back on the right gateway but with the camera stopped, the connection itself fails. The
        // dialog text arrives asynchronously, hence the wait on its message.
        camera.camera.stop()
        addDevice()
        idleUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text ==
            activity.getString(R.string.case_ui_core_connection_failed) }
        // Nothing was saved: the key is still absent, so Hawk returns null, unlike the empty list
        // that deleting a device leaves.
        assertEquals(null, Hawk.get<List<DeviceBean>>("deviceList"))
    }

    @Test
    fun firstStartGoesThroughTheGuideToWifiSettingsAndBackHome() {
        openHome(firstStart = true)
        addDevice()
        // On a first start, add device opens the two-page guide instead of connecting.
        assertEquals(R.id.guidePageFragment, destination())
        val pager = activity.findViewById<ViewPager>(R.id.guideViewPage)
        Screens.click(pager.getChildAt(0).findViewById(R.id.viewNext))
        assertEquals(1, pager.currentItem)
        Screens.click(pager.getChildAt(1).findViewById(R.id.viewNext))
        // Next on the last page opens Wi-Fi settings for a result, and the first-start flag is
        // already cleared before any result comes back.
        val wifi = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.action)
        assertFalse(App.sInstance.hasStartAppFirst())
        // Even a cancelled result brings the app back to home.
        shadowOf(activity).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null)
        Screens.idle()
        assertEquals(R.id.homeFragment, destination())
    }

    @Test
    fun theGuideComesBackAtTheSystemsRestore() {
        openHome(firstStart = true)
        addDevice()
        Screens.click(activity.findViewById<ViewPager>(R.id.guideViewPage).getChildAt(0).findViewById(R.id.viewNext))
        // Recreating replaces the activity and its views, so the pager is looked up again; it must
        // still be on page 1, and the second next must still open Wi-Fi settings.
        activity = Screens.recreate(activity)
        val pager = activity.findViewById<ViewPager>(R.id.guideViewPage)
        assertEquals(1, pager.currentItem)
        Screens.click(pager.getChildAt(1).findViewById(R.id.viewNext))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
