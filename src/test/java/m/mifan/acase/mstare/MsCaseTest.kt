package m.mifan.acase.mstare

import android.os.Looper
import java.io.File
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
import org.robolectric.Shadows.shadowOf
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

    /** Stops the camera and waits until its HTTP and event ports no longer answer. */
    private fun stopCamera() {
        rule.camera.stop()
        idleUntil { listOf(80, 8000).none { runCatching { Socket(API_HOST_IP_MS, it).close() }.isSuccess } }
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

    /** A work mode the camera refuses (it takes no empty UIMode) is reported as a failure. */
    @Test
    fun aRefusedWorkModeIsAFailure() {
        val case = connected()
        assertFalse(onMain { case.setWorkMode(WorkMode(5, "ms_mode_photo")) }.success)
    }

    /** The camera drops the event connection; the next start opens it again on the same object. */
    @Test
    fun eventsComeAgainAfterTheCameraDropsTheirConnection() {
        val case = connected()
        val cards = mutableListOf<Boolean>()
        var dropped = false
        case.bindEvent(object : Case.Event {
            override fun onRecordStateChange(work: Boolean) {}
            override fun onShutterResult(result: Case.ShutterResult) {}
            override fun onResolutionChange(resolutionValue: String, mode: Int) {}
            override fun onBatteryLevelChange(level: Int) {}
            override fun onSdCardStatusChange(work: Boolean) { cards += work }
            override fun onNeedRefreshStatus() { dropped = true }
            override fun onNeedRefreshCamState() {}
        })
        CoroutineScope(Dispatchers.Main).launch { case.startCameraEvent() }
        idleUntil { rule.camera.eventClients == 1 }
        stopCamera()
        // The dropped connection ends (its clean-up follows the event on its own thread) before
        // the app starts the events again, as the next control screen does.
        idleUntil { dropped }
        Thread.sleep(500)
        rule.camera.start()
        // connectTo turns repeated calls away for 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        CoroutineScope(Dispatchers.Main).launch { case.startCameraEvent() }
        idleUntil { rule.camera.eventClients == 1 }
        rule.camera.cardInserted = false
        idleUntil(10_000) { cards == listOf(false) }
    }

    /** The preview heartbeat goes on after one request found the camera unreachable. */
    @Test
    fun theHeartbeatGoesOnAfterANetworkError() {
        val case = connected()
        val heartbeats = rule.camera.heartbeats
        stopCamera()
        case.previewKeepLive.start()
        Thread.sleep(500)
        rule.camera.start()
        idleUntil(20_000) { rule.camera.heartbeats > heartbeats }
        case.previewKeepLive.stop()
    }
}
