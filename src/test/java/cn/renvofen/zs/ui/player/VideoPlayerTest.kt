/*
 * Tests the album's video player against files the LY-family camera serves from rule.folder. It
 * covers stepping between videos, falling back between players, download, screenshot, fullscreen,
 * delete, and the GPS track on the map. videos writes files under Movie with modification times a
 * minute apart from t0. Album then opens the album, takes page 0, waits for the expected row count
 * and plays a file by name. Titles are compared with date, which formats those same times.
 * tearDown clears Album's remembered media folders so they do not carry over into the next test.
 */
package cn.renvofen.zs.ui.player

import android.content.pm.ActivityInfo
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.renvofen.gpsmap.delegate.GaoDeMapFragment
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.camera.album.Album
import java.io.File
import java.text.SimpleDateFormat
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.LY)

    @After
    fun tearDown() = Album.forgetMediaFolders()

    /**
     * Base modification time in epoch milliseconds; file i gets t0 plus i minutes.
     */
    private val t0 = 1_700_000_000_000

    /** Videos on the camera's card, oldest first, a minute apart. */
    private fun videos(vararg names: String) = names.forEachIndexed { i, it ->
        File(rule.folder, "Movie/$it").apply { writeText("video $i"); setLastModified(t0 + i * 60_000L) }
    }

    private fun title(player: VideoPlayerParentFragment) = player.requireView().findViewById<TextView>(R.id.viewTextTitle).text.toString()

    /**
     * Formats with the default locale and time zone; the player's title must match this for file
     * i.
     */
    private fun date(i: Int) = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(t0 + i * 60_000L)

    @Test
    fun previousAndNextPlayADownloadedCopyFirstAndStopAtTheEnds() {
        videos("2023_1114_221320_001A.MP4", "2023_1114_221420_002A.MP4", "2023_1114_221520_003A.MP4")
        val album = Album.open(rule)
        val page = Album.page(album, 0)
        Album.loaded(page, 3)
        // The oldest is on the phone and no longer on the camera.
        val norm = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZSCameraFile/norm")
        // Moved after the album has loaded, so the row still exists while only the phone's
        // DCIM/ZSCameraFile/norm folder holds the file.
        File(rule.folder, "Movie/2023_1114_221320_001A.MP4").renameTo(File(norm.apply { mkdirs() }, "2023_1114_221320_001A.MP4"))

        val player = Album.play(page, "2023_1114_221420_002A.MP4")
        Screens.idle(1000)
        assertEquals(date(1), title(player))
        val controls = Album.content(player).requireView()
        val play = controls.findViewById<ImageView>(R.id.playerPlayView)
        // The first tap pauses and shows the play icon; the second resumes and shows the pause
        // icon.
        Screens.click(play)
        assertEquals(R.drawable.player_play, shadowOf(play.drawable).createdFromResId)
        Screens.click(play)
        assertEquals(R.drawable.player_pause, shadowOf(play.drawable).createdFromResId)
        // Next moves to the older file, date(0), which now exists only on the phone.
        Screens.click(controls.findViewById(R.id.playerNextView), 2000)
        assertEquals(date(0), title(player))
        // The local copy plays: the EXO player had no error to fall back from.
        assertTrue(Album.content(player) is EXOVideoPlayerContentFragment)
        // At the oldest file, next goes no further and only shows a toast. Two presses of previous
        // then step from date(0) to date(1) to date(2).
        Screens.click(controls.findViewById(R.id.playerNextView))
        assertEquals("This is the last video", ShadowToast.getTextOfLatestToast())
        Screens.click(controls.findViewById(R.id.playerPreviousView))
        Screens.click(controls.findViewById(R.id.playerPreviousView))
        assertEquals(date(2), title(player))
        // At the newest file, previous stops with the matching toast.
        Screens.click(controls.findViewById(R.id.playerPreviousView))
        assertEquals("This is the first video", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aVideoExoCannotOpenPlaysOnIjkAndTheWifiIsRemembered() {
        videos("2023_1114_221320_001A.MP4")
        val album = Album.open(rule)
        val page = Album.page(album, 0)
        Album.loaded(page, 1)
        // Deleted after loading, so the listed video can no longer be fetched from the camera. The
        // player must end on the IJK content and record that this camera's Wi-Fi name does not
        // support EXO.
        File(rule.folder, "Movie/2023_1114_221320_001A.MP4").delete()
        val player = Album.play(page, "2023_1114_221320_001A.MP4")
        idleUntil { Album.content(player) is IJKVideoPlayerContentFragment }
        assertFalse(App.sInstance.isSupportExoDevice(rule.camera.wifiName))
    }

    @Test
    fun downloadThenDeleteTheCameraFileInLandscape() {
        videos("2023_1114_221320_001A.MP4", "2023_1114_221420_002A.MP4")
        val album = Album.open(rule)
        val page = Album.page(album, 0)
        Album.loaded(page, 2)
        val player = Album.play(page, "2023_1114_221420_002A.MP4")
        Screens.idle(1000)
        Screens.click(player.requireView().findViewById(R.id.viewButtonDownloadShare))
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZSCameraFile/norm/2023_1114_221420_002A.MP4")
        // The download lands in DCIM/ZSCameraFile/norm under the same name; the extra idle gives
        // the album row time to show its downloaded mark.
        idleUntil { copy.isFile }
        Screens.idle(4000)
        assertEquals(View.VISIBLE, Album.cell(page, "2023_1114_221420_002A.MP4").findViewById<View>(R.id.viewDownloaded).visibility)

        Screens.click(player.requireView().findViewById(R.id.bt_shot))
        // The screenshot button saves a frame locally, and only the toast confirms it.
        idleUntil { ShadowToast.getTextOfLatestToast() == player.getString(R.string.shot_image_save_local) }

        Screens.click(Album.content(player).requireView().findViewById(R.id.exo_fullscreen))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requireActivity().requestedOrientation)
        // Back from fullscreen goes through the dialog's key listener and restores portrait
        // instead of closing the player.
        player.onKey(player.dialog, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.requireActivity().requestedOrientation)

        // Playing the copy now; the delete removes the camera's file.
        Screens.click(player.requireView().findViewById(R.id.viewDelete))
        Album.confirm()
        idleUntil { !player.isAdded }
        // Only the camera's file is removed: the Movie folder keeps the other video, and the
        // downloaded copy stays.
        assertEquals(listOf("2023_1114_221320_001A.MP4"), File(rule.folder, "Movie").list()!!.toList())
        assertTrue(copy.isFile)
    }

    /** The camera's GPS track beside a video: one 132-byte record per text. */
    private fun track(video: String, vararg records: String) = File(rule.folder, "Movie/${video.substringBefore('.')}.ext").writeBytes(
        records.withIndex().fold(ByteArray(0)) { out, (i, text) ->
            out + byteArrayOf(0, 0, 0, i.toByte()) + text.padEnd(128).toByteArray().copyOf(128)
        })

    /**
     * One text record of the track. With the default latitude "48.85" plus i, fixes 0 to 9 give
     * 48.850 to 48.859, all at longitude 2.35, which is outside China.
     */
    private fun fix(i: Int, lat: String = "48.85$i", lon: String = "2.35") = "2023-11-14 T:22:13:2$i N:$lat E:$lon 36 km/h x x x A:90 H:35 G:0"

    @Test
    fun theCameraTrackMovesTheMapWithPlayback() {
        val video = "2023_1114_221320_001A.ts"
        videos(video)
        // track frames each record as four header bytes ending in its index, followed by the text
        // padded or cut to 128 bytes, 132 bytes in all.
        track(video, *Array(10) { fix(it) })
        // A 10000 ms duration is registered for the URL the player opens on the camera's host, so
        // that positions in the video can be matched to fixes.
        ShadowMediaMetadataRetriever.addMetadata("http://${rule.camera.host}/Movie/$video", MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        val album = Album.open(rule)
        val page = Album.page(album, 0)
        Album.loaded(page, 1)
        val player = Album.play(page, video)
        idleUntil { player.requireView().findViewById<View>(R.id.mapLy).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, player.requireView().findViewById<View>(R.id.viewIconMap).visibility)
        val map = (player.childFragmentManager.findFragmentById(R.id.viewMapContainer) as GaoDeMapFragment).map!!
        // Outside China the fixes stay as recorded; the marker follows the position in the video.
        fun at() = map.markers.lastOrNull()?.position?.latitude ?: 0.0
        // The marker must first sit on an early fix, between 48.852 and 48.854, and then reach
        // 48.857 or later as playback advances.
        idleUntil { at() in 48.852..48.854 }
        idleUntil { at() >= 48.857 }
        // Paris lies outside China, so there is no GCJ-02 shift and the longitude stays exactly
        // 2.35.
        assertEquals(2.35, map.cameraPosition.target.longitude, 0.0)
        // The route is a single line, and at least seven of the ten fixes are drawn.
        assertTrue(map.polylines.single().points.size >= 7)
    }

    @Test
    fun aTrackWithoutUsableRecordsShowsNoMap() {
        val short = "2023_1114_221320_001A.ts"
        val bad = "2023_1114_221420_002A.ts"
        val none = "2023_1114_221520_003A.ts"
        videos(short, bad, none)
        // Four header bytes plus unpadded text, shorter than one 132-byte record.
        File(rule.folder, "Movie/2023_1114_221320_001A.ext").writeBytes(byteArrayOf(0, 0, 0, 0) + fix(0).toByteArray())
        // Two full records, one with unparseable coordinates and one at 0, 0.
        track(bad, fix(0, "x", "y"), fix(1, "0", "0"))
        // All zeros: three whole records with no text, plus four spare bytes.
        File(rule.folder, "Movie/2023_1114_221520_003A.ext").writeBytes(ByteArray(400))
        val album = Album.open(rule)
        val page = Album.page(album, 0)
        Album.loaded(page, 3)
        listOf(short, bad, none).forEach {
            val player = Album.play(page, it)
            // Time enough for a track to reach the map.
            Screens.idle(5000)
            assertEquals(View.GONE, player.requireView().findViewById<View>(R.id.viewIconMap).visibility)
            assertEquals(View.GONE, player.requireView().findViewById<View>(R.id.mapLy).visibility)
            // Closed before the next video is opened from the same page.
            Screens.click(player.requireView().findViewById(R.id.viewClose))
        }
    }
}
