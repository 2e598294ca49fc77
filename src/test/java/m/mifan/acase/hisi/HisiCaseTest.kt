/*
 * Runs HisiCase under Robolectric against the Hisi camera of CameraRule. The rule's folder holds
 * the camera's files, and its camera object exposes the settings and recording flag. Each test
 * connects first, then calls the case on the main thread through onMain. It then checks the camera
 * side: its files, settings, recording state, or whether the phone accepts connections on event
 * port 9002.
 */
package m.mifan.acase.hisi

import java.io.File
import java.net.Socket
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

    /**
     * Fails unless connectTo returns a result whose chip is Hisi; the !! also fails the test when
     * connectTo gives null.
     */
    private fun connected(): HisiCase {
        val case = rule.connectCase() as HisiCase
        assertEquals(Chip.Hisi, onMain { case.connectTo() }!!.chip)
        return case
    }

    /** The album's rear files, which no screen test lists. */
    @Test
    fun theRearPageHoldsOnlyTheRearFiles() {
        // The two files differ only in their F and B suffix, and the listing must return the B
        // file alone.
        File(rule.folder, "norm/2024_05_06_121500_F.MP4").writeText("v")
        File(rule.folder, "norm/2024_05_06_121500_B.MP4").writeText("v")
        val case = connected()
        assertTrue(onMain { case.setWorkMode(WorkMode(11)) }.success)
        assertEquals(listOf("2024_05_06_121500_B.MP4"), onMain { case.getMediaFiles(2, 0, true, true) }.map { it.fileName })
    }

    /** What the Hisi screen tests do not send: a capture, a recording value and the reset. */
    @Test
    fun captureAValueAndTheReset() {
        val case = connected()
        assertTrue(onMain { case.capture(WorkMode(5, "PHOTO"), true) })
        assertTrue(File(rule.folder, "photo").list()!!.isNotEmpty())
        assertTrue(onMain { case.setParameterValue("Rec_Split_Time", "5MIN") }.success)
        assertEquals("5MIN", rule.camera.settings["Rec_Split_Time"])
        assertTrue(onMain { case.reset() }.success)
        // Reset sets Rec_Split_Time back from the 5MIN just written to 3MIN in the camera's own
        // settings.
        assertEquals("3MIN", rule.camera.settings["Rec_Split_Time"])
    }

    /** Leaving the settings starts the recording that entering them stopped; so does listing an empty folder. */
    @Test
    fun recordingGoesOnAfterTheSettingsAndAnEmptyFolder() {
        // Recording starts on so that mode 9 has something to stop and mode 10 something to
        // restart.
        rule.camera.recording = true
        val case = connected()
        assertTrue(onMain { case.setWorkMode(WorkMode(9)) }.success)
        assertFalse(rule.camera.recording)
        assertTrue(onMain { case.setWorkMode(WorkMode(10)) }.success)
        assertTrue(rule.camera.recording)
        // Listing the empty folder must not leave recording off, which the next line checks.
        assertTrue(onMain { case.getMediaFiles(1, 0) }.isEmpty())
        assertTrue(rule.camera.recording)
    }

    /** A second bind, and the release, stop the phone's event listener of the bind before. */
    @Test
    fun aNewBindAndTheReleaseStopTheEventListener() {
        val case = connected()
        val event = object : Case.Event {
            override fun onRecordStateChange(work: Boolean) {}
            override fun onShutterResult(result: Case.ShutterResult) {}
            override fun onResolutionChange(resolutionValue: String, mode: Int) {}
            override fun onBatteryLevelChange(level: Int) {}
            override fun onSdCardStatusChange(work: Boolean) {}
            override fun onNeedRefreshCamState() {}
        }
        val phone = case.getAvailableIPv4Address()
        // Opens and closes a TCP connection to port 9002 at the phone's address; a refused
        // connection counts as not listening.
        val listening = { runCatching { Socket(phone, 9002).close() }.isSuccess }
        case.bindEvent(event)
        idleUntil { listening() }
        // Binding again while already bound must still end with port 9002 accepting connections.
        case.bindEvent(event)
        idleUntil { listening() }
        case.unBindEvent()
        // The 5 s wait gives the stopping listener time to close its port.
        idleUntil(5_000) { !listening() }
        case.bindEvent(event)
        idleUntil { listening() }
        case.release()
        idleUntil(5_000) { !listening() }
    }
}
