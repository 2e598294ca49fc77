package m.mifan.acase.mstare

import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.core.Chip
import m.mifan.acase.onMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class MsCaseTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.MS)

    private fun connected(): MsCase {
        val case = rule.connectCase() as MsCase
        assertEquals(Chip.MStart, onMain { case.connectTo() }!!.chip)
        return case
    }

    /** What the Ms screen tests do not send: a value and the reset, storage and format, the Wi-Fi name. */
    @Test
    fun aValueTheResetFormatWifiAndStorage() {
        val case = connected()
        assertTrue(onMain { case.setParameterValue("LoopingVideo", "5MIN") }.success)
        assertEquals("5MIN", rule.camera.settings["LoopingVideo"])
        assertTrue(onMain { case.reset() }.success)
        assertEquals("3MIN", rule.camera.settings["LoopingVideo"])

        File(rule.folder, "DCIM/FILE240506-101500F.MP4").writeBytes(ByteArray(1 shl 20))
        val storage = onMain { case.getSdcardInfo("SDInfo") }!!
        assertTrue(storage.totalFormat.isNotEmpty())
        assertTrue(onMain { case.formatSDCard() }.success)
        assertEquals(0, File(rule.folder, "DCIM").list()!!.size)

        assertTrue(onMain { case.setWifiInfo("Net.WIFI_AP.SSID", "MyDashCam") }.success)
        assertEquals("MyDashCam", onMain { case.getWifiInfo() }!!.name)
    }
}
