package m.mifan.acase.hisi

import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.WorkMode
import m.mifan.acase.idleUntil
import m.mifan.acase.onMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class HisiCaseTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.HISI)

    private fun connected(): HisiCase {
        val case = rule.connectCase() as HisiCase
        assertEquals(Chip.Hisi, onMain { case.connectTo() }!!.chip)
        return case
    }

    @Test
    fun connectAndTheDeviceAttributesTheAppChecks() {
        val case = connected()
        assertTrue(case.checkSdcard())
        assertEquals(2, case.camNUm)
        assertEquals("XYW", onMain { case.getDeviceAttr() }!!.sp)
        assertTrue(onMain { case.getDeviceWorkState() }!!.hasSdcard)
    }

    @Test
    fun aPageOfMediaInPlaybackAndDelete() {
        File(rule.folder, "norm/2024_05_06_101500_F.MP4").apply { writeText("v"); setLastModified(1_700_000_000_000) }
        File(rule.folder, "norm/2024_05_06_121500_F.MP4").apply { writeText("v"); setLastModified(1_700_000_600_000) }
        File(rule.folder, "norm/2024_05_06_121500_B.MP4").writeText("v")
        val case = connected()
        assertTrue(onMain { case.setWorkMode(WorkMode(11)) }.success)
        val front = onMain { case.getMediaFiles(2, 0, false, true) }
        assertEquals(listOf("2024_05_06_121500_F.MP4", "2024_05_06_101500_F.MP4"), front.map { it.fileName })
        assertEquals(listOf("2024_05_06_121500_B.MP4"), onMain { case.getMediaFiles(2, 0, true, false) }.map { it.fileName })

        assertEquals(true, onMain { case.deleteMediaFiles(listOf(front[1].path)) }[front[1].path])
        assertFalse(File(rule.folder, "norm/2024_05_06_101500_F.MP4").exists())
    }

    @Test
    fun recordCaptureAndTheRecordEvent() {
        val case = connected()
        val states = mutableListOf<Boolean>()
        case.bindEvent(object : Case.Event {
            override fun onRecordStateChange(work: Boolean) { states.add(work) }
            override fun onShutterResult(result: Case.ShutterResult) {}
            override fun onResolutionChange(resolutionValue: String, mode: Int) {}
            override fun onBatteryLevelChange(level: Int) {}
            override fun onSdCardStatusChange(work: Boolean) {}
            override fun onNeedRefreshCamState() {}
        })
        idleUntil { rule.camera.eventClients > 0 }
        assertTrue(onMain { case.record(WorkMode(1, "NORM_REC"), true) })
        assertTrue(rule.camera.recording)
        idleUntil { states == listOf(true) }
        assertTrue(onMain { case.capture(WorkMode(5, "PHOTO"), true) })
        assertTrue(File(rule.folder, "photo").list()!!.isNotEmpty())
        case.unBindEvent()
    }

    @Test
    fun settingsListValueFormatResetWifiAndStorage() {
        val case = connected()
        val list = onMain { case.getParameterList("NORM_REC", rule.context) }
        assertTrue(list.any { it.key == "Rec_Split_Time" })
        assertTrue(onMain { case.setParameterValue("Rec_Split_Time", "5MIN") }.success)
        assertEquals("5MIN", rule.camera.settings["Rec_Split_Time"])
        assertTrue(onMain { case.reset() }.success)
        assertEquals("3MIN", rule.camera.settings["Rec_Split_Time"])

        File(rule.folder, "norm/2024_05_06_101500_F.MP4").writeBytes(ByteArray(1 shl 20))
        assertTrue(onMain { case.getSdcardInfo("") }!!.totalSize > 0)
        assertTrue(onMain { case.formatSDCard() }.success)
        assertEquals(0, File(rule.folder, "norm").list()!!.size)

        assertTrue(onMain { case.setWifiInfo("wifissid", "MyDashCam") }.success)
        assertEquals("MyDashCam", onMain { case.getWifiInfo() }!!.name)
    }
}
