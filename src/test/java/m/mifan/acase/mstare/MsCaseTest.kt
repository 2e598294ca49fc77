package m.mifan.acase.mstare

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import m.mifan.acase.CameraRule
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.upload.Callback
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
class MsCaseTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.MS)

    private fun connected(): MsCase {
        val case = rule.connectCase() as MsCase
        assertEquals(Chip.MStart, onMain { case.connectTo() }!!.chip)
        return case
    }

    @Test
    fun connectReadsTheCameraAndItsAttributes() {
        val case = connected()
        assertTrue(case.checkSdcard())
        assertEquals(2, case.camNUm)
        assertEquals(rule.camera.version, case.fwVersion)
        assertEquals(rule.camera.version, onMain { case.getDeviceAttr() }!!.version)
    }

    @Test
    fun aPageOfMediaFromTheFrontOrRearFolderAndDelete() {
        File(rule.folder, "DCIM/FILE240506-101500F.MP4").apply { writeText("v"); setLastModified(1_700_000_000_000) }
        File(rule.folder, "DCIM/FILE240506-121500F.MP4").apply { writeText("v"); setLastModified(1_700_000_600_000) }
        File(rule.folder, "reardir/DCIM/FILE240506-121500R.MP4").writeText("v")
        val case = connected()
        val front = onMain { case.getMediaFiles(2, 0, false, true) }
        assertEquals(listOf("FILE240506-121500F.MP4", "FILE240506-101500F.MP4"), front.map { it.fileName })
        assertEquals(listOf("FILE240506-121500R.MP4"), onMain { case.getMediaFiles(2, 0, true, false) }.map { it.fileName })

        assertEquals(mapOf(front[1].path to true), onMain { case.deleteMediaFiles(listOf(front[1].path)) })
        assertFalse(File(rule.folder, "DCIM/FILE240506-101500F.MP4").exists())
    }

    @Test
    fun recordCaptureAndTheCardEvent() {
        val case = connected()
        val cards = mutableListOf<Boolean>()
        case.bindEvent(object : Case.Event {
            override fun onRecordStateChange(work: Boolean) {}
            override fun onShutterResult(result: Case.ShutterResult) {}
            override fun onResolutionChange(resolutionValue: String, mode: Int) {}
            override fun onBatteryLevelChange(level: Int) {}
            override fun onSdCardStatusChange(work: Boolean) { cards.add(work) }
            override fun onNeedRefreshCamState() {}
        })
        CoroutineScope(Dispatchers.Main).launch { case.startCameraEvent() }
        idleUntil { rule.camera.eventClients > 0 }
        rule.camera.cardInserted = false
        idleUntil { cards == listOf(false) }
        rule.camera.cardInserted = true

        val recording = rule.camera.recording
        assertTrue(onMain { case.record(WorkMode(1, "ms_mode_video"), !recording) })
        assertEquals(!recording, rule.camera.recording)
        assertTrue(onMain { case.capture(WorkMode(5, "ms_mode_photo"), true) })
        assertEquals(2, File(rule.folder, "Photo").list()!!.size + File(rule.folder, "reardir/Photo").list()!!.size)
    }

    @Test
    fun settingsListValueFormatResetWifiAndStorage() {
        val case = connected()
        val list = onMain { case.getParameterList("", rule.context) }
        val loop = list.first { it.key == "LoopingVideo" } as ListPreference
        assertEquals("3MIN", loop.entryValue)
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

    @Test
    fun firmwareUploadAndHeartbeat() {
        val case = connected()
        val firmware = File(rule.folder.parentFile, "SD_CarDV-${System.nanoTime()}.bin").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        var written = 0L
        val result = onMain {
            case.updateFirmware(firmware, object : Callback {
                override fun onWriteProgress(writeSize: Long, length: Long) { written = writeSize }
            })
        }
        firmware.delete()
        assertEquals(0, result.first)
        assertTrue(written > 0)
        assertEquals(1, rule.camera.uploads.size)

        onMain { case.sendHeart() }
        idleUntil { rule.camera.heartbeats > 0 }
    }
}
