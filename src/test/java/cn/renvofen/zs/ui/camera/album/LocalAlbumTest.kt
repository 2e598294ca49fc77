/*
 * Tests the album of files already on the phone, reached from the main screen's album action.
 * put() writes files into MediaStorage's folders with chosen times. A media provider helper,
 * installed for each test instance, lets the album query those files and confirms deletes through
 * allowDelete. The tests cover tab listing with date headers, empty pages, select all with delete
 * and share, back handling, the photo preview, and the local video player with its share,
 * screenshot, full screen and delete. They also cover reading GPS records from the end of a video,
 * including one placed past 4 GiB, onto the map.
 */
package cn.renvofen.zs.ui.camera.album

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.caeuicore.TIME_FORMAT_KEY
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.caeuicore.album.page.preview.AlbumPreviewFragment
import cn.renvofen.gpsmap.delegate.GaoDeMapFragment
import cn.renvofen.zs.HISIVideoPlayerFragment
import cn.renvofen.zs.MediaProviderStandIn
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.MainActivity
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import com.xiao.nicevideoplayer.NiceVideoPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import m.mifan.acase.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

/**
 * The local album (L1 to L3) over files put into the app's folders, as the system's media provider
 * indexes them from API 30.
 */
@RunWith(RobolectricTestRunner::class)
class LocalAlbumTest {

    /**
     * The helper is installed when the test instance is built, before any test body runs. The same
     * handle later confirms deletes.
     */
    private val media = MediaProviderStandIn.install()

    /**
     * Each file's content is its own name. The date string is parsed as year, month, day, hour and
     * minute in the default time zone and becomes the file's modification time.
     */
    private fun put(type: Int, name: String, date: String) = File(MediaStorage.getMediaDirectory(type), name).apply {
        writeText(name)
        setLastModified(SimpleDateFormat("yyyyMMddHHmm").parse(date)!!.time)
    }

    /** Opens the local album from the device list, as a user with media permission does. */
    private fun open(): LocalCameraAlbumActivity {
        Screens.grantAllPermissions()
        val main = Screens.launch(MainActivity::class.java)
        Screens.idle()
        // The album is opened through the main screen's action, so that route is exercised too.
        Screens.click(main.findViewById(R.id.viewActionAlbum))
        // Screens.next takes the activity that the main screen started, and the second of idle
        // lets its pages load.
        return Screens.next(main, LocalCameraAlbumActivity::class.java).also { Screens.idle(1000) }
    }

    /** The page of the tab now shown. */
    private fun page(album: LocalCameraAlbumActivity, tab: Int = -1): Fragment {
        // When a tab is given, it is selected first; the default of -1 keeps the current tab.
        if (tab >= 0) album.findViewById<TabLayout>(R.id.viewTabLayout).getTabAt(tab)!!.select().also { Screens.idle() }
        // The pages live in the LocalCameraAlbumFragment's child fragment manager. The resumed
        // page is the one shown, and single() fails if none or more than one is resumed.
        val pages = album.supportFragmentManager.fragments.first { it is LocalCameraAlbumFragment }.childFragmentManager
        return pages.fragments.single { it.isResumed }
    }

    private fun list(album: LocalCameraAlbumActivity, tab: Int = -1): RecyclerView =
        page(album, tab).requireView().findViewById(R.id.viewRecyclerView)

    /** Taps the item at [position] (headers counted) of the tab now shown. */
    private fun tap(album: LocalCameraAlbumActivity, position: Int) =
        Screens.click(list(album).findViewHolderForAdapterPosition(position)!!.itemView, 1000)

    /**
     * Names come from the adapter's data, so they include cells not yet laid out.
     */
    private fun names(list: RecyclerView) = (list.adapter as GroupAlbumAdapter<*>).getItemList().map { it.mediaItemFileName }

    /**
     * Runs the menu item by id on the given toolbar, then idles so that its effects apply.
     */
    private fun menu(album: LocalCameraAlbumActivity, toolbar: Int, item: Int) {
        album.findViewById<Toolbar>(toolbar).menu.performIdentifierAction(item, 0)
        Screens.idle()
    }

    /** The shown view under [parent] described as [text]. */
    private fun described(parent: View, text: String) =
        ArrayList<View>().also { parent.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    /**
     * Presses the positive button of the latest dialog and idles, which confirms a delete prompt.
     */
    private fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }

    @Test
    fun tabsListTheirFoldersNewestFirstUnderDateHeaders() {
        Hawk.put(TIME_FORMAT_KEY, 26214) // dd/MM/yyyy
        // old.mp4 falls on the day before the other two files, so the playback tab has two date
        // groups.
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "old.mp4", "202405051230")
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "new.mp4", "202405060800")
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "newest.mp4", "202405061230")
        // A file in the park folder makes the Parking tab appear; without one there are three
        // tabs, as the next test checks.
        put(MediaStorage.DIRECTORY_TYPE_PARK, "park.mp4", "202405061230")
        val album = open()

        val tabs = album.findViewById<TabLayout>(R.id.viewTabLayout)
        assertEquals(listOf("Playback", "Snapshots", "Emergency", "Parking"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val list = list(album)
        // The files are listed newest first by modification time, regardless of their names.
        assertEquals(listOf("newest.mp4", "new.mp4", "old.mp4"), names(list))
        // Position 0 is the first header, and the two newer files take positions 1 and 2, so the
        // second header is at 3.
        assertEquals(listOf("06/05/2024", "05/05/2024"), listOf(0, 3).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.viewTextTitle).text.toString()
        })
        tabs.getTabAt(3)!!.select()
        Screens.idle()
        // The Parking tab lists only its own folder.
        assertEquals(listOf("park.mp4"), names(list(album)))
    }

    @Test
    fun withoutFilesParkingIsLeftOutAndPagesSayEmpty() {
        val album = open()
        // With no park files, only three tabs show.
        assertEquals(3, album.findViewById<TabLayout>(R.id.viewTabLayout).tabCount)
        // The list's grandparent is the page view that holds the empty-state views.
        val page = list(album).parent.parent as View
        assertEquals("No videos", page.findViewById<TextView>(R.id.pageStateTextView).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.linearStateView).visibility)
    }

    @Test
    fun selectAllDeletesTheFilesAndTheirThumbnailsOnceTheSystemAllows() {
        val a = put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "a.mp4", "202405061230")
        val b = put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "b.mp4", "202405051230")
        // a.jpg in the thumbnail folder matches a.mp4 by base name, and the test expects it to be
        // deleted with the video.
        val thumb = File(MediaStorage.getThumbFileDir(), "a.jpg").apply { writeText("thumb") }
        val album = open()
        val title = album.findViewById<TextView>(R.id.toolbarTitle)

        // select all, leave selection mode, come back: select all selects all again
        menu(album, R.id.viewToolbar, R.id.menuSelectViewOn)
        menu(album, R.id.viewActionToolbar, R.id.menuCheckAll)
        assertEquals("Selected 2 item(s)", title.text.toString())
        // Cancel is found by its content description.
        Screens.click(described(album.findViewById(R.id.viewActionToolbar), "Cancel"))
        menu(album, R.id.viewToolbar, R.id.menuSelectViewOn)
        menu(album, R.id.viewActionToolbar, R.id.menuCheckAll)
        assertEquals("Selected 2 item(s)", title.text.toString())

        Screens.click(album.findViewById(R.id.btDelete))
        ok()
        // The files are removed only after allowDelete gives the system's consent.
        media.allowDelete(album)
        Screens.idle(1000)
        // Both videos and a.mp4's thumbnail are gone.
        assertFalse(a.exists() || b.exists() || thumb.exists())
        assertEquals(0, list(album).adapter!!.itemCount)
        // The empty page shows its state view, and selection mode has ended.
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.linearStateView).visibility)
        assertEquals(View.GONE, album.findViewById<View>(R.id.viewActionToolbar).visibility)
    }

    @Test
    fun shareSendsTheSelectedFilesAsContentStreams() {
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "a.mp4", "202405061230")
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "b.mp4", "202405051230")
        val album = open()
        menu(album, R.id.viewToolbar, R.id.menuSelectViewOn)
        menu(album, R.id.viewActionToolbar, R.id.menuCheckAll)
        Screens.click(album.findViewById(R.id.btShare))
        val intent = shadowOf(album).nextStartedActivity
        // Two files are sent, so the intent is ACTION_SEND_MULTIPLE with a video type.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        assertEquals("video/*", intent.type)
        // Each selected file goes out as a content URI whose authority is media, not as a file
        // path.
        val streams = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("media", "media"), streams.map { it.authority })
    }

    @Test
    fun backLeavesSelectionModeFirstThenTheScreen() {
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "a.mp4", "202405061230")
        val album = open()
        menu(album, R.id.viewToolbar, R.id.menuSelectViewOn)
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.viewActionToolbar).visibility)
        // The first back press ends selection mode only.
        album.onBackPressedDispatcher.onBackPressed()
        Screens.idle()
        assertEquals(View.GONE, album.findViewById<View>(R.id.viewActionToolbar).visibility)
        assertFalse(album.isFinishing)
        album.onBackPressedDispatcher.onBackPressed()
        Screens.idle()
        // The second back press finishes the activity.
        assertTrue(album.isFinishing)
    }

    @Test
    fun imagePreviewSwipesSharesAndDeletes() {
        put(MediaStorage.DIRECTORY_TYPE_SNAP, "a.jpg", "202405061230")
        // a.jpg is newer, so the list holds the header at 0, a.jpg at 1 and b.jpg at 2.
        val b = put(MediaStorage.DIRECTORY_TYPE_SNAP, "b.jpg", "202405061200")
        val album = open()
        // Switches to the Snapshots tab.
        page(album, 1)
        // Position 1 is a.jpg, the first cell after the header.
        tap(album, 1)
        val preview = page(album).childFragmentManager.findFragmentByTag("preview") as AlbumPreviewFragment
        val pager = preview.requireView().findViewById<ViewPager2>(R.id.viewPager2)
        // Position 1 of the preview is b.jpg, the older photo.
        pager.currentItem = 1
        Screens.idle()

        // For a local photo, the same button shares rather than downloads.
        Screens.click(preview.requireView().findViewById(R.id.viewShareDownload))
        val share = shadowOf(album).nextStartedActivity
        assertEquals("image/*", share.type)
        assertEquals("media", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // Full screen asks for sensor landscape.
        Screens.click(preview.requireView().findViewById(R.id.viewFullScreen))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, album.requestedOrientation)

        Screens.click(preview.requireView().findViewById(R.id.viewDelete))
        ok()
        media.allowDelete(album)
        Screens.idle(1000)
        // Only the previewed b.jpg is deleted.
        assertFalse(b.exists())
        assertEquals(1, pager.adapter!!.itemCount)
        assertEquals(listOf("a.jpg"), names(list(album)))
    }

    /**
     * The video player opens as a fragment tagged playView on the page shown.
     */
    private fun player(album: LocalCameraAlbumActivity) =
        page(album).childFragmentManager.findFragmentByTag("playView") as HISIVideoPlayerFragment

    @Test
    fun videoPlaysPausesAndStepsThroughTheListToItsEnds() {
        Hawk.put(TIME_FORMAT_KEY, 26214) // dd/MM/yyyy HH:mm:ss in the player
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "a.mp4", "202405061230")
        // a.mp4 is newer, so the header is at 0, a.mp4 at 1 and b.mp4 at 2.
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "b.mp4", "202405061200")
        val album = open()
        // This opens a.mp4, the first video, so previous has nowhere to go.
        tap(album, 1)
        val view = player(album).requireView()
        val video = view.findViewById<NiceVideoPlayer>(R.id.viewPlayer)
        // Playback starts as soon as the player opens.
        assertTrue(video.isPlaying)
        Screens.click(view.findViewById(R.id.playerPlayView))
        assertTrue(video.isPaused)
        Screens.click(view.findViewById(R.id.playerPlayView))
        assertTrue(video.isPlaying)

        // At the first video, previous only shows a toast.
        Screens.click(view.findViewById(R.id.playerPreviousView))
        assertEquals("This is the first video", ShadowToast.getTextOfLatestToast())
        Screens.click(view.findViewById(R.id.playerNextView))
        // Next moves to b.mp4, and the title shows its time in the format set above.
        assertEquals("06/05/2024 12:00:00", view.findViewById<TextView>(R.id.viewTextTitle).text.toString())
        assertTrue(video.isPlaying)
        // b.mp4 is the last video, so next only shows a toast.
        Screens.click(view.findViewById(R.id.playerNextView))
        assertEquals("This is the last video", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playerSharesShotsTurnsAndDeletesTheVideo() {
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "a.mp4", "202405061230")
        val b = put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "b.mp4", "202405061200")
        val album = open()
        // Position 2 is b.mp4, the older video.
        tap(album, 2)
        val player = player(album)
        val view = player.requireView()

        // For a local video, this button shares it.
        Screens.click(view.findViewById(R.id.viewButtonDownloadShare))
        val share = shadowOf(album).nextStartedActivity
        assertEquals("video/*", share.type)
        assertEquals("media", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // The test waits for the toast that confirms the screenshot was saved.
        Screens.click(view.findViewById(R.id.bt_shot))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Screenshot saved to the album" }

        // full screen turns the screen; back turns it again
        val controller = view.findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController
        // The controller is tapped first to show its controls; Full screen is then found by
        // content description.
        Screens.click(controller)
        Screens.click(described(controller, "Full screen"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, album.requestedOrientation)
        // The landscape configuration is delivered by hand so that the player lays out its
        // landscape views.
        album.onConfigurationChanged(Configuration(album.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        Screens.idle()
        // In landscape, the landscape delete button replaces the portrait one.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.viewDeleteLand).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.viewDelete).visibility)
        // Back goes to the player's dialog, which leaves full screen and asks for portrait.
        player.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, album.requestedOrientation)
        // Portrait is delivered back so that the portrait delete button shows again for the step
        // below.
        album.onConfigurationChanged(Configuration(album.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        Screens.idle()

        Screens.click(view.findViewById(R.id.viewDelete))
        ok()
        media.allowDelete(album)
        Screens.idle(1000)
        assertFalse(b.exists())
        // The player closes after the delete, and the list keeps a.mp4.
        assertFalse(player.isAdded)
        assertEquals(listOf("a.mp4"), names(list(album)))
    }

    @Test
    fun aShotTakenAsThePlayerClosesEndsQuietly() {
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "a.mp4", "202405061230")
        val album = open()
        tap(album, 1)
        val player = player(album)
        // Screens.crashes returns what was thrown while its block ran, so an empty list means
        // nothing threw.
        assertEquals(emptyList<Throwable>(), Screens.crashes {
            player.requireView().findViewById<View>(R.id.bt_shot).performClick()
            // Close is clicked right after the shot, and the five seconds of idle let the shot end
            // after the player is gone.
            Screens.click(player.requireView().findViewById(R.id.viewClose), 5000)
        })
        assertFalse(player.isAdded)
    }

    /** A video whose GPS block (as the camera writes it, tagged at its end) holds [records]. */
    private fun gpsVideo(name: String, date: String, vararg records: String): File {
        // Writes the value as four bytes, high byte first; for example, 264 gives 0, 0, 1, 8.
        fun int(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
        // The block is built in memory first so that its size is known for the trailer.
        val block = ByteArrayOutputStream().apply {
            // Layout: a zero int, SKIP, GPS DATA padded to 16 bytes, then the record count, then
            // each record preceded by its index.
            write(int(0)); write("SKIP".toByteArray()); write("GPS DATA".padEnd(16).toByteArray()); write(int(records.size))
            records.forEachIndexed { i, record -> write(int(i)); write(record.toByteArray()) }
        }.toByteArray()
        return put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, name, date).apply {
            // The file holds 64 filler bytes, the block, the &&&& tag and a four-byte length of
            // block.size + 8, which covers the tag and the length too. For example, a 100-byte
            // block ends with 108.
            writeBytes(ByteArray(64) + block + "&&&&".toByteArray() + int(block.size + 8))
            // The shadow retriever reports one second of duration per record, so five records give
            // 5000 ms.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${records.size * 1000}")
        }
    }

    /** One 128-byte GPS record. */
    private fun record(second: Int, lat: String, lon: String) =
        "2024-05-06 12:30:%02d N:$lat E:$lon 30 km/h 0 0 0 A:90 H:12 G:0".format(second).padEnd(128)

    @Test
    fun gpsRecordsOfALocalVideoReachTheMap() {
        // Five records one second apart, with latitudes 22.540 to 22.544 and longitudes 113.950 to
        // 113.954.
        gpsVideo("gps.mp4", "202405061230", *Array(5) { record(it, "22.54$it", "113.95$it") })
        val album = open()
        tap(album, 1)
        val player = player(album)
        val view = player.requireView()
        // The map area shows once the records have been read.
        idleUntil { view.findViewById<View>(R.id.mapLy).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.viewIconMap).visibility)
        // The map fragment is a child of the player; its map holds the drawn polylines and
        // markers.
        val map = (player.childFragmentManager.fragments.single { it is GaoDeMapFragment } as GaoDeMapFragment).map!!
        idleUntil { map.polylines.any { it.points.isNotEmpty() } }
        val start = map.polylines.first { it.points.isNotEmpty() }.points.first() // WGS-84 shown as GCJ-02
        // The expected values are shifted from the first record's 22.540 and 113.950, with a
        // tolerance of 0.0005 degrees.
        assertEquals(22.5370, start.latitude, 0.0005)
        assertEquals(113.9549, start.longitude, 0.0005)
        // Markers are placed as well as the line.
        assertTrue(map.markers.isNotEmpty())
        Screens.click(view.findViewById(R.id.viewClose))
    }

    @Test
    fun theGpsBlockAtTheEndOfAVideoOver4GbReachesTheMap() {
        val video = gpsVideo("long.mp4", "202405061230", *Array(5) { record(it, "22.54$it", "113.95$it") })
        val content = video.readBytes()
        // The file is emptied, and its content is written after an offset of 4 shl 30 = 4 294 967
        // 296 bytes. This puts the trailer beyond what a 32-bit offset can reach while the skipped
        // range stays unwritten.
        RandomAccessFile(video, "rw").use { it.setLength(0); it.seek(4L shl 30); it.write(content) } // sparse
        val album = open()
        tap(album, 1)
        val view = player(album).requireView()
        // The wait is given 10_000, longer than the default that the other tests use.
        idleUntil(10_000) { view.findViewById<View>(R.id.mapLy).visibility == View.VISIBLE }
        Screens.click(view.findViewById(R.id.viewClose))
    }

    @Test
    fun videosWithoutUsableGpsRecordsLeaveTheMapHidden() {
        // none.mp4 has no GPS block at all.
        put(MediaStorage.DIRECTORY_TYPE_PLAYBACK, "none.mp4", "202405061230")
        // short.mp4's only record is cut to 100 of its 128 bytes.
        gpsVideo("short.mp4", "202405061200", record(0, "22.540", "113.950").take(100))
        // bad.mp4's records are full length, but they hold words or zeros in place of coordinates.
        gpsVideo("bad.mp4", "202405061100", record(0, "north", "east"), record(1, "0", "0"))
        val album = open()
        // The player starts on none.mp4, the newest; next then moves to short.mp4 and then to
        // bad.mp4.
        tap(album, 1)
        val view = player(album).requireView()
        // For each of the three videos, both the map area and its icon must stay gone.
        repeat(3) {
            if (it > 0) Screens.click(view.findViewById(R.id.playerNextView))
            Screens.idle(2000)
            assertEquals(View.GONE, view.findViewById<View>(R.id.mapLy).visibility)
            assertEquals(View.GONE, view.findViewById<View>(R.id.viewIconMap).visibility)
        }
    }
}
