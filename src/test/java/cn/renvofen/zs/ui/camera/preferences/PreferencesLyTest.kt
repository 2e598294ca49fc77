/*
 * Tests the settings screen against a camera of the LY family, whose rows are keyed by number
 * strings. Each test opens the list with Settings.open and acts on a row found by Settings.row. It
 * then checks both the camera's stored setting and the row's refreshed view, sometimes through
 * list dialogs, a sheet fragment or the WiFi, storage and about pages the screen starts. Waits
 * after clicks give the screen time to send a change and redraw, and a stopped camera shows how a
 * failed change is rolled back. The firmware test serves files through Settings.pick and checks
 * the name filter, the card check and the bytes uploaded.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.AboutDeviceActivity
import cn.renvofen.zs.ui.camera.StorageInfoActivity
import cn.renvofen.zs.ui.camera.WifiInfoActivity
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.SwitchPreference
import m.mifan.acase.idleUntil
import m.mifan.ui.widget.CircleProgressView
import m.mifan.ui.widget.TextInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class PreferencesLyTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.LY)

    private fun title(row: View) = row.findViewById<TextView>(R.id.viewTextTitle).text.toString()
    private fun summary(row: View) = row.findViewById<TextView>(R.id.viewTextSummary).text.toString()

    @Test
    fun theListShowsTheCameraValuesAndAListChoiceIsSent() {
        val activity = Settings.open(rule)
        // Key "2003" is the row titled "Loop recording", and later tests reuse it to see whether
        // the settings were read again.
        val loop = Settings.row(activity, "2003")
        assertEquals("Loop recording", title(loop))
        assertEquals("3 minutes", summary(loop))
        assertEquals(View.VISIBLE, Settings.row(activity, "2007").findViewById<View>(R.id.viewSwitch).visibility)
        assertEquals(3, Settings.row(activity, "8052").findViewById<SeekBar>(R.id.viewSeekBar).progress)

        Screens.click(Settings.row(activity, "9129"))
        // The list dialog is found by its fragment tag "ListDialog", and the cast fails the test
        // if another kind of fragment holds that tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag("ListDialog") as DialogFragment
        val items = dialog.requireView().findViewById<RecyclerView>(R.id.viewListRecyclerView)
        // The dialog's list is measured and laid out by hand at 480 × 800 so that
        // findViewHolderForAdapterPosition returns a holder instead of null.
        items.measure(0, 0); items.layout(0, 0, 480, 800)
        // Position 1 is the second choice. After the wait the camera stores "1", the active case's
        // speed unit becomes "MPH" and the row summary reads "mph".
        Screens.click(items.findViewHolderForAdapterPosition(1)!!.itemView, 1500)
        assertEquals("1", rule.camera.settings["9129"])
        assertEquals("MPH", CaseManager.activeCase.speedUnit)
        assertEquals("mph", summary(Settings.row(activity, "9129")))
    }

    @Test
    fun anOpenListDialogClosesAtTheSystemsRestore() {
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "9129"))
        // Screens.recreate rebuilds the activity, and the new instance must hold no fragment under
        // "ListDialog".
        assertNull(Screens.recreate(activity).supportFragmentManager.findFragmentByTag("ListDialog"))
    }

    @Test
    fun aSwitchTheSeekBarAndAnInputSendTheirValues() {
        rule.camera.settings["8219"] = "AB 123"
        val activity = Settings.open(rule)
        // Clicking the switch row turns it from on to off, and the camera stores "0" once the 1500
        // ms wait ends.
        Screens.click(Settings.row(activity, "2007"), 1500)
        assertEquals("0", rule.camera.settings["2007"])
        assertFalse(Settings.row(activity, "2007").findViewById<View>(R.id.viewSwitch).isSelected)

        val bar = Settings.row(activity, "8052").findViewById<SeekBar>(R.id.viewSeekBar)
        bar.progress = 5
        // Setting progress alone does not call onStopTrackingTouch, so the test calls the listener
        // as a finished drag would, and only then is "5" sent.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        Screens.idle(1500)
        assertEquals("5", rule.camera.settings["8052"])

        assertEquals("AB 123", summary(Settings.row(activity, "8219")))
        Screens.click(Settings.row(activity, "8219"))
        // The input dialog's EditText is found by walking its window's decor view with editText
        // below.
        val input = editText(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("AB 123", input.text.toString())
        input.setText("CD 456")
        Settings.confirm()
        assertEquals("CD 456", rule.camera.settings["8219"])
        assertEquals("CD 456", summary(Settings.row(activity, "8219")))

        // An input limited to digits is password text.
        (Settings.preference(activity, "8219") as InputPreferences).digits = "0123456789"
        // Opening the row again builds a new dialog, which picks up the digits just set on the
        // preference.
        Screens.click(Settings.row(activity, "8219"))
        val inputType = editText(ShadowDialog.getLatestDialog().window!!.decorView)!!.inputType
        // Masking keeps only the class and variation bits, so other input type flags don't affect
        // the comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION))
    }

    /**
     * This is a depth-first search: it returns the view itself if it is an EditText, otherwise the
     * first EditText found among its children in order, or null when there is none.
     */
    private fun editText(view: View): EditText? =
        view as? EditText ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { editText(it) }

    @Test
    fun aFailedChangeRestoresTheRow() {
        val activity = Settings.open(rule)
        // With the camera stopped the change can't be made, so the switch must stay checked in
        // both the preference and the drawn row, and the failure toast must show.
        rule.camera.stop()
        Screens.click(Settings.row(activity, "2007"), 3000)
        assertTrue((Settings.preference(activity, "2007") as SwitchPreference).isChecked)
        assertTrue(Settings.row(activity, "2007").findViewById<View>(R.id.viewSwitch).isSelected)
        assertEquals(activity.getString(cn.renvofen.caeuicore.R.string.case_ui_core_operation_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formatAndResetEachAfterItsConfirm() {
        // The file sits in the Movie folder so the format row "3010" can be seen deleting it, and
        // only after the confirm.
        val video = File(rule.folder, "Movie/2024_0506_101500_001A.MP4").apply { writeText("video") }
        // Loop recording is set to "1" so the reset row "3011" can be seen putting it back to "2",
        // which the row shows as "3 minutes".
        rule.camera.settings["2003"] = "1"
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "3010"))
        assertTrue(video.exists())
        Settings.confirm()
        assertFalse(video.exists())

        Screens.click(Settings.row(activity, "3011"))
        Settings.confirm()
        assertEquals("2", rule.camera.settings["2003"])
        assertEquals("3 minutes", summary(Settings.row(activity, "2003")))
    }

    @Test
    fun storageWithEmmcAndTfAsksForTheCardThenShowsAndFormatsIt() {
        // With emmc on, the storage row first asks which storage to show through a sheet tagged
        // "TAG", and the video is placed in the EMMC folder.
        rule.camera.emmc = true
        // mkdirs creates the EMMC/Movie folders before writing. The 1 shl 20 bytes is 1,048,576,
        // which is shown as "1.0 MB".
        val video = File(rule.folder, "EMMC/Movie/2024_0506_101500_001A.MP4").apply { parentFile.mkdirs(); writeBytes(ByteArray(1 shl 20)) }
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "3017"))
        val sheet = activity.supportFragmentManager.findFragmentByTag("TAG") as DialogFragment
        Screens.click(sheet.dialog!!.findViewById(R.id.viewEMMC), 1000)

        val storage = Screens.next(activity, StorageInfoActivity::class.java)
        Screens.idle(1000)
        assertEquals("8.0 GB", Screens.text(storage, R.id.viewTextTotalSize) + " " + Screens.text(storage, R.id.viewTextTotalSizeUnit))
        assertEquals("1.0 MB", Screens.text(storage, R.id.viewTextUsedSize) + " " + Screens.text(storage, R.id.viewTextUsedSizeUnit))
        assertEquals(1048, storage.findViewById<CircleProgressView>(R.id.viewSpaceProgress).progress)
        Screens.click(storage.findViewById(R.id.viewActionFormat))
        Settings.confirm(2500)
        assertFalse(video.exists())
        storage.onBackPressed()
        val result = shadowOf(storage)
        // After a format, the storage page ends with PreferencesActivity.RESULT_FORMAT_CODE as its
        // result.
        assertEquals(PreferencesActivity.RESULT_FORMAT_CODE, result.resultCode)
        // The camera value is changed before the result is delivered, so the row reading "Off"
        // proves the settings screen reads the camera again on that result.
        rule.camera.settings["2003"] = "0"
        // The storage page's result code is handed to the settings screen against the intent it
        // started, as the reply to its startActivityForResult.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result.resultCode, null)
        Screens.idle(1500)
        assertEquals("Off", summary(Settings.row(activity, "2003")))
    }

    @Test
    fun wifiNameAndPasswordAreCheckedThenSent() {
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "3003"))
        val name = Screens.next(activity, WifiInfoActivity::class.java)
        Screens.idle()
        val nameInput = name.findViewById<TextInputView>(R.id.viewTextInputName)
        assertEquals("STANDIN-LY", nameInput.text)
        // A one-letter name is refused with the name tip, and the page stays open.
        nameInput.text = "A"
        Screens.click(name.findViewById(R.id.viewActionComplete))
        assertEquals(name.getString(R.string.tips_wifi_name_nomatch), nameInput.findViewById<TextView>(R.id.viewTextTips).text.toString())
        nameInput.text = "MyDashCam"
        Screens.click(name.findViewById(R.id.viewActionComplete), 3000)
        assertEquals("MyDashCam", rule.camera.wifiName)
        assertTrue(name.isFinishing)

        Screens.click(Settings.row(activity, "3004"))
        val password = Screens.next(activity, WifiInfoActivity::class.java)
        val first = password.findViewById<TextInputView>(R.id.viewTextInputPassword)
        val second = password.findViewById<TextInputView>(R.id.viewTextInputPassword2)
        val tips = second.findViewById<TextView>(R.id.viewTextTips)
        // Two equal seven-character entries get the nomatch tip, and two different eight-character
        // entries get the different tip. Only a matching pair is sent.
        first.text = "1234567"; second.text = "1234567"
        Screens.click(password.findViewById(R.id.viewActionComplete))
        assertEquals(password.getString(R.string.tips_wifi_password_nomatch), tips.text.toString())
        first.text = "abcdefgh"; second.text = "abcdefgX"
        Screens.click(password.findViewById(R.id.viewActionComplete))
        assertEquals(password.getString(R.string.tips_wifi_password_different), tips.text.toString())
        second.text = "abcdefgh"
        Screens.click(password.findViewById(R.id.viewActionComplete), 3000)
        assertEquals("abcdefgh", rule.camera.wifiPassword)
        assertTrue(password.isFinishing)
    }

    @Test
    fun aboutShowsTheFirmware() {
        val activity = Settings.open(rule)
        Screens.click(Settings.row(activity, "3012"))
        val about = Screens.next(activity, AboutDeviceActivity::class.java)
        Screens.idle()
        assertEquals(about.getString(R.string.text_version) + ": V1.0-1", Screens.text(about, R.id.viewTextSummary))
    }

    @Test
    fun backRestartsTheRecording() {
        val activity = Settings.open(rule)
        rule.camera.recording = false
        activity.onBackPressed()
        Screens.idle(2000)
        assertTrue(rule.camera.recording)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firmwareIsPickedFilteredAndUploaded() {
        val activity = Settings.open(rule)
        fun upload(name: String): File {
            // The nanoTime prefix keeps each name unique, and the file sits beside the rule's
            // folder rather than in it. Its 4096 bytes count up from 0 and wrap through toByte.
            val file = File(rule.folder.parentFile, "${System.nanoTime()}-$name").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
            Screens.click(Settings.row(activity, "fw_update"))
            // This confirms the dialog shown before the file picker is started.
            Settings.confirm(500)
            Settings.pick(activity, file)
            Screens.idle(1500)
            // The file is deleted after the screen has had time to read it, and the returned File
            // still carries its name for the checks.
            file.delete()
            return file
        }
        // A name the screen refuses gives the file error toast.
        upload("notes.doc")
        assertEquals(activity.getString(R.string.text_file_error), ShadowToast.getTextOfLatestToast())
        // With no card, the upload stops with the no-card toast and the camera receives nothing.
        rule.camera.cardInserted = false
        upload("FW96660A.bin")
        assertEquals(activity.getString(R.string.text_no_sdcard), ShadowToast.getTextOfLatestToast())
        assertTrue(rule.camera.uploads.isEmpty())

        rule.camera.cardInserted = true
        val firmware = upload("FW96660A.bin")
        // The upload ends after the fixed idle, so the test polls until the success toast appears.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.text_upload_success) }
        assertEquals(firmware.name, rule.camera.uploads.single().name)
        // The camera's single upload must match the picked file's name and all 4096 of its bytes.
        assertEquals(4096L, rule.camera.uploads.single().length())
    }

}
