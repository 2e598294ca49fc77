/*
 * Tests the settings screen for the MS family, whose menu keys are names and whose menu changes
 * with the camera's device type. The tests open the list and read a row's title, summary or
 * switch, or follow a row to the about page or the firmware upload. Settings.open, row, confirm
 * and pick carry each step. The upload test pauses the screen while its progress dialog is up, to
 * check that the dialog is still removed once the upload succeeds.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.view.View
import android.widget.TextView
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.AboutDeviceActivity
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.core.preferences.StoragePreference
import m.mifan.acase.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class PreferencesMsTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.MS)

    private fun summary(row: View) = row.findViewById<TextView>(R.id.viewTextSummary).text.toString()

    @Test
    fun theListIsBuiltFromTheCameraMenu() {
        // This is set before open, and the "LoopingVideo" row shows it as "5 minutes".
        rule.camera.settings["LoopingVideo"] = "5MIN"
        val activity = Settings.open(rule)
        assertEquals("Recording", Settings.row(activity, "header_video").findViewById<TextView>(R.id.viewTextTitle).text.toString())
        assertEquals("5 minutes", summary(Settings.row(activity, "LoopingVideo")))
        assertTrue(Settings.row(activity, "SoundRecord").findViewById<View>(R.id.viewSwitch).isSelected)
        assertEquals("V1.0-1", summary(Settings.row(activity, "fw_version")))
    }

    @Test
    fun typeOneCamerasTakeTheRawMenu() {
        // With this device type the screen takes the camera's raw menu, where "HIGH" shows as
        // "High" and "SDInfoMB" becomes a StoragePreference.
        rule.camera.settings["DeviceType"] = "OL_SSC8629Q_D180"
        rule.camera.settings["GSensor"] = "HIGH"
        val activity = Settings.open(rule)
        assertEquals("High", summary(Settings.row(activity, "GSensor")))
        assertTrue(Settings.preference(activity, "SDInfoMB") is StoragePreference)
    }

    @Test
    fun aboutShowsFirmwareRunningTimeAndLogins() {
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "About"))
        val about = Screens.next(activity, AboutDeviceActivity::class.java)
        Screens.idle(1000)
        assertEquals(about.getString(R.string.text_version) + ": V1.0-1", Screens.text(about, R.id.viewTextSummary))
        // The running time must be a label followed by two-digit hours, minutes and seconds.
        assertTrue(Screens.text(about, R.id.viewTextRunningTime).matches(Regex(".+: \\d\\d:\\d\\d:\\d\\d")))
        // Only the start of the first login line is checked.
        assertTrue(Screens.text(about, R.id.viewTextLoginInfo0).startsWith("robolectric robolectric 20"))
    }

    @Test
    fun firmwareIsUploaded() {
        val activity = Settings.open(rule)
        // The nanoTime prefix keeps the name unique. The counting byte pattern makes the
        // byte-for-byte compare below sensitive to order and offset.
        val firmware = File(rule.folder.parentFile, "${System.nanoTime()}-SigmastarUpgrade.bin").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        Screens.click(Settings.row(activity, "fw_update"))
        Settings.confirm(500)
        Settings.pick(activity, firmware)
        // The screen is paused, its progress dialog on it, while the upload ends: the dialog goes all the same.
        activity.supportFragmentManager.executePendingTransactions()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.text_upload_success) }
        // The bytes are compared as lists because arrays compare by identity.
        assertEquals(firmware.readBytes().toList(), rule.camera.uploads.single().readBytes().toList())
        assertTrue(activity.supportFragmentManager.fragments.none { it is UploadDialog })
        firmware.delete()
    }
}
