/*
 * Drives the camera settings screen through Robolectric for cameras of the HISI family, with each
 * test getting a fresh camera from the rule. Settings.open connects the camera and fills the list,
 * and Settings.row reaches a row by its key. The assertions then read back either the row's views
 * or the camera's own state: its settings, WiFi name, files and recording flag. Values set on
 * rule.camera before open appear in the list, and values sent from the screen appear on the camera
 * after an idle wait.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.StorageInfoActivity
import cn.renvofen.zs.ui.camera.WifiInfoActivity
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.ui.widget.TextInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class PreferencesHisiTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.HISI)

    private fun summary(row: View) = row.findViewById<TextView>(R.id.viewTextSummary).text.toString()

    @Test
    fun theListIsBuiltFromTheCameraAndTheMenu() {
        // This is set before open so the list is read with this value, and the row summary then
        // shows it as "5 minutes".
        rule.camera.settings["Rec_Split_Time"] = "5MIN"
        val activity = Settings.open(rule)
        assertEquals("5 minutes", summary(Settings.row(activity, "Rec_Split_Time")))
        assertTrue(Settings.row(activity, "OSD").findViewById<View>(R.id.viewSwitch).isSelected)
        assertEquals(60, Settings.row(activity, "VOLUME").findViewById<SeekBar>(R.id.viewSeekBar).progress)
        assertEquals("V1.0-1", summary(Settings.row(activity, "getdeviceattr")))
    }

    @Test
    fun theWifiNameRowOpensTheWifiPage() {
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "wifissid"))
        val page = Screens.next(activity, WifiInfoActivity::class.java)
        Screens.idle()
        val name = page.findViewById<TextInputView>(R.id.viewTextInputName)
        assertEquals("STANDIN-HISI", name.text)
        name.text = "MyHisiCam"
        // The 1500 ms wait after the click lets the rename reach the camera before wifiName is
        // read.
        Screens.click(page.findViewById(R.id.viewActionComplete), 1500)
        assertEquals("MyHisiCam", rule.camera.wifiName)
        assertTrue(page.isFinishing)
    }

    @Test
    fun storageShowsTheCardAndFormatsIt() {
        // 3 shl 20 bytes is 3 × 1,048,576, which the storage page shows as "3 MB". The format
        // below must delete this file.
        val video = File(rule.folder, "norm/2024_05_06_101500_F.MP4").apply { writeBytes(ByteArray(3 shl 20)) }
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "format"))
        val storage = Screens.next(activity, StorageInfoActivity::class.java)
        Screens.idle(1000)
        assertEquals("32.8 GB", Screens.text(storage, R.id.viewTextTotalSize) + " " + Screens.text(storage, R.id.viewTextTotalSizeUnit))
        assertEquals("3 MB", Screens.text(storage, R.id.viewTextUsedSize) + " " + Screens.text(storage, R.id.viewTextUsedSizeUnit))
        Screens.click(storage.findViewById(R.id.viewActionFormat))
        Settings.confirm(2500)
        assertFalse(video.exists())
        assertEquals(storage.getString(R.string.tips_format_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backLeavesTheSettingsAndRecordsAgain() {
        val activity = Settings.open(rule)
        // Recording is cleared after open, so the assertion below proves that going back starts it
        // again rather than leaving it as it was.
        rule.camera.recording = false
        activity.onBackPressed()
        Screens.idle(2000)
        assertTrue(rule.camera.recording)
        assertTrue(activity.isFinishing)
    }
}
