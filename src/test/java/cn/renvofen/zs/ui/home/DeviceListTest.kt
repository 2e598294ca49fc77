/*
 * Drives MainActivity's saved-device list under Robolectric against the LY-family camera that
 * CameraRule serves. Each test first calls open, which grants permissions, writes the devices to
 * Hawk under "deviceList" before the activity starts, and waits until the RecyclerView shows one
 * row per device. The tests then tap rows or buttons, answer the latest dialog through its
 * positive button, and check the started intent, the stored list or the navigation destination.
 */
package cn.renvofen.zs.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.LogEx
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.MainActivity
import cn.renvofen.zs.ui.camera.ControlActivity
import cn.renvofen.zs.ui.camera.album.LocalCameraAlbumActivity
import com.orhanobut.hawk.Hawk
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.camera.StandInCamera

/** The saved devices: connected state, connect, delete, the log. */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {

    /**
     * Starts the LY-family camera around each test and puts the phone on its Wi-Fi, with
     * camera.wifiName as the SSID; the first saved device in these tests reuses that name.
     */
    @get:Rule
    val camera = CameraRule(StandInCamera.Family.LY)

    private lateinit var activity: MainActivity

    /** The list with these devices saved. */
    private fun open(vararg devices: DeviceBean): RecyclerView {
        Screens.grantAllPermissions()
        // Must run before launch, because the activity reads the list from Hawk as it starts; the
        // array is stored as a MutableList under the key the tests check later.
        Hawk.put("deviceList", devices.toMutableList())
        activity = Screens.launch(MainActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDevice)
        // With no devices the wait ends at once, since zero children already equals zero devices.
        idleUntil { list.childCount == devices.size }
        return list
    }

    /**
     * A getter, so each use builds a new bean. Its name equals the SSID the rule sets, and its
     * second argument is false.
     */
    private val cameraWifi get() = DeviceBean(camera.camera.wifiName, false, "192.168.1.254", "02:00:00:00:00:00")

    private fun dialogMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun connectedDeviceIsMarkedAndOpensControlOthersOfferWifiSettings() {
        val list = open(cameraWifi, DeviceBean("OTHER", false, "192.168.1.254", "02:00:00:00:00:09"))
        // Both devices are saved with that flag false. Row 0 still shows the state text and row 1
        // does not, so the mark follows whether the name matches the current Wi-Fi.
        val states = (0 until 2).map { list.getChildAt(it).findViewById<View>(R.id.viewDeviceStateText).visibility }
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), states)

        Screens.click(list.getChildAt(0).findViewById(R.id.viewDeviceImage))
        // peek leaves the intent queued, so the next line can still take it with
        // nextStartedActivity.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ControlActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        Thread.sleep(1000) // taps a second apart: the list drops faster ones
        Screens.click(list.getChildAt(1).findViewById(R.id.viewDeviceImage))
        // A device that is not the current Wi-Fi gives a dialog instead of ControlActivity; its
        // positive button, button1, opens the system Wi-Fi settings.
        assertEquals(activity.getString(cn.renvofen.caeuicore.R.string.case_ui_core_device_disconnect_tips), dialogMessage())
        Screens.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun deletingTheLastDeviceGoesHome() {
        val list = open(cameraWifi)
        // Deleting asks for confirmation first. The stored list is then empty rather than absent,
        // and with no device left the app navigates back to the home fragment.
        Screens.click(list.getChildAt(0).findViewById(R.id.viewDelete))
        Screens.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        assertEquals(emptyList<DeviceBean>(), Hawk.get<List<DeviceBean>>("deviceList"))
        assertEquals(R.id.homeFragment, Navigation.findNavController(activity, R.id.navHostFragment).currentDestination!!.id)
    }

    @Test
    fun albumButtonOpensTheLocalAlbumWithVideosAndImagesAllowedAndAudioRefused() {
        open()
        // Only the audio permission is refused.
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Screens.click(activity.findViewById(R.id.viewActionAlbum))
        // Robolectric records the permission request without answering it, so the test passes the
        // result back itself; the album must open even when the result holds a denial.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Screens.idle()
        assertEquals(LocalCameraAlbumActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun logDialogSharesTheLogFile() {
        open()
        // The log file named "http" gets known text, so the shared stream can be checked against
        // it.
        LogEx.getLogFile("http").writeText("live view started\n")
        Screens.click(activity.findViewById(R.id.viewLog))
        idleUntil { ShadowDialog.getLatestDialog() != null }
        Screens.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent carries the file
        // as a content Uri in EXTRA_STREAM.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("cn.renvofen.zs.logfile.fileprovider", uri.authority)
        // Reading the Uri back through the content resolver shows that the file provider serves
        // the file just written, not just that a Uri was built.
        assertTrue(activity.contentResolver.openInputStream(uri)!!.reader().readText().startsWith("live view"))
    }
}
