package m.mifan.acase.ly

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
class LyCaseTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.LY)

    private fun connected(): LyCase {
        val case = rule.connectCase() as LyCase
        assertEquals(Chip.Ly, onMain { case.connectTo() }!!.chip)
        return case
    }

    @Test
    fun connectReadsTheCameraAndStartsRecording() {
        rule.camera.emmc = true
        val case = connected()
        assertTrue(case.checkSdcard())
        assertTrue(case.hasEMM)
        assertEquals(2, case.camNUm)
        assertEquals("KMH", case.speedUnit)
        assertTrue(case.haveParkAlbum)
        assertTrue(rule.camera.recording)
        assertTrue(rule.camera.clock != null)
    }

    @Test
    fun aPageOfMediaIsNewestFirstAndSplitFrontRear() {
        val movie = File(rule.folder, "Movie")
        listOf("2024_0506_101500_001A.MP4", "2024_0506_121500_002A.MP4", "2024_0506_121500_002B.MP4")
            .forEachIndexed { i, name -> File(movie, name).apply { writeText("video"); setLastModified(1_700_000_000_000 + i * 60_000L) } }
        File(rule.folder, "EMR/2024_0506_111500_003A.MP4").writeText("video")
        val case = connected()

        val front = onMain { case.getMediaFiles(2, 0, false, true) }
        assertEquals(listOf("2024_0506_121500_002A.MP4", "2024_0506_101500_001A.MP4"), front.map { it.fileName })
        assertTrue(front[0].date > front[1].date)
        assertEquals(listOf("2024_0506_121500_002B.MP4"), onMain { case.getMediaFiles(2, 0, true, false) }.map { it.fileName })
        assertEquals(listOf("2024_0506_111500_003A.MP4"), onMain { case.getMediaFiles(3, 0, false, false) }.map { it.fileName })
        assertTrue(onMain { case.getMediaFiles(2, 1, false, false) }.isEmpty())

        val result = onMain { case.deleteMediaFiles(front.map { it.path }) }
        assertEquals(setOf(true), result.values.toSet())
        assertFalse(File(movie, "2024_0506_101500_001A.MP4").exists())
        assertTrue(File(movie, "2024_0506_121500_002B.MP4").exists())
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
        CoroutineScope(Dispatchers.Main).launch { case.startCameraEvent() }
        idleUntil { rule.camera.eventClients > 0 }

        assertTrue(onMain { case.record(WorkMode(1, "1"), false) })
        assertFalse(rule.camera.recording)
        idleUntil { states == listOf(false) }
        // Started on the camera itself.
        rule.camera.recording = true
        idleUntil { states == listOf(false, true) }

        assertTrue(onMain { case.capture(WorkMode(0, "0"), true) })
        assertEquals(2, File(rule.folder, "Photo").list()!!.size)
        onMain { case.stopCameraEvent() }
    }

    @Test
    fun settingsListIsBuiltAndAValueIsSet() {
        val case = connected()
        val list = onMain { case.getParameterList("1", rule.context) }
        val loop = list.first { it.key == "2003" } as ListPreference
        assertEquals("2", loop.entryValue)
        assertEquals(listOf("Off", "1 minute", "3 minutes", "5 minutes"), loop.entries.map { it.name })
        assertTrue(onMain { case.setParameterValue("2003", "3") }.success)
        assertEquals("3", rule.camera.settings["2003"])
        assertFalse(onMain { case.setParameterValue("2003", "9") }.success)
    }

    @Test
    fun formatWifiAndStorage() {
        File(rule.folder, "Movie/2024_0506_101500_001A.MP4").writeBytes(ByteArray(4096))
        val case = connected()
        val info = onMain { case.getSdcardInfo("") }
        assertTrue(info.totalSize > 0 && info.usedSize > 0 && info.freeSize < info.totalSize)

        assertTrue(onMain { case.formatSDCard() }.success)
        assertEquals(0, File(rule.folder, "Movie").list()!!.size)

        assertTrue(onMain { case.setWifiInfo("3003", "MyDashCam") }.success)
        assertEquals("MyDashCam", rule.camera.wifiName)
        assertEquals("MyDashCam", onMain { case.getWifiInfo() }.name)
    }

    @Test
    fun firmwareUploadIsCheckedByItsMd5() {
        val case = connected()
        val firmware = File(rule.folder.parentFile, "FW96660A-${System.nanoTime()}.bin").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        var written = 0L
        val result = onMain {
            case.updateFirmware(firmware, object : Callback {
                override fun onWriteProgress(writeSize: Long, length: Long) { written = writeSize }
            })
        }
        assertTrue(written > 0)
        assertEquals(0, result.first)
        assertEquals(firmware.readBytes().toList(), rule.camera.uploads.single().readBytes().toList())
        firmware.delete()
    }

    @Test
    fun heartbeatReachesTheCamera() {
        val case = connected()
        case.sendHeartMessage()
        idleUntil { rule.camera.heartbeats > 0 }
    }
}
