/*
 * Covers the album of an LY-family camera. The tests check listing per tab with date headers, the
 * eMMC storage when no card is in, select-all delete, a delete that partly fails, downloads
 * (including a TS file remuxed to MP4), the photo preview's download and delete, and back
 * handling. Each test writes files into the rule's folder, opens the album through Album.open and
 * waits for the page's count before asserting, because lists load asynchronously. Downloads are
 * checked in the public DCIM folder under ZSCameraFile. The @After step clears MediaStorage's
 * cached folders so that the next test resolves its own storage.
 */
package cn.renvofen.zs.ui.camera.album

import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.caeuicore.UiApplication
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.core.CaseManager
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
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class CameraAlbumTest {

    /**
     * The rule's camera serves the files under rule.folder and exposes the flags recording, emmc
     * and cardInserted, which tests set or read.
     */
    @get:Rule
    val rule = CameraRule(StandInCamera.Family.LY)

    /**
     * MediaStorage holds its folders in static fields, and clearing them after each test makes the
     * next test resolve its own external storage.
     */
    @After
    fun tearDown() = Album.forgetMediaFolders()

    /** Files on the camera's card, oldest first, a minute apart. */
    private fun files(vararg names: String) = names.forEachIndexed { i, it ->
        File(rule.folder, it).apply { writeText("file $i"); setLastModified(1_700_000_000_000 + i * 60_000L) }
    }

    /**
     * This is a getter, so it resolves against the current test's external storage each time it is
     * read.
     */
    private val dcim get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZSCameraFile")

    @Test
    fun eachTabListsItsFilesWithDateHeaders() {
        // File i gets the content "file i" and a time of 1_700_000_000_000 + i minutes. The B file
        // is not listed, which is why the playback page shows only two files.
        files("Movie/2023_1114_221320_001A.MP4", "Movie/2023_1114_221420_002A.MP4", "Movie/2023_1114_221420_002B.MP4",
            "Photo/2023_1114_221620_004A.JPG", "EMR/2023_1114_221720_005A.MP4", "Movie_TL/2023_1114_221820_006A.MP4")
        // The format is set before the album opens, so the date headers are built with it.
        UiApplication.instance.updateCurrentTimeFormat(0x2222)
        val album = Album.open(rule)
        val tabs = album.requireView().findViewById<TabLayout>(R.id.viewTabLayout)
        // Four tabs show here, Parking included.
        assertEquals(listOf("Playback", "Snapshots", "Emergency", "Parking"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The toolbar title names the storage being listed; with a card in, that is the memory
        // card.
        assertEquals("Memory card", Screens.text(album.requireActivity(), R.id.toolbarTitle))
        val playback = Album.page(album, 0)
        Album.loaded(playback, 2)
        assertEquals(listOf("2023_1114_221420_002A.MP4", "2023_1114_221320_001A.MP4"), Album.names(playback))
        assertEquals(listOf("2023_1114_221620_004A.JPG"), Album.names(Album.page(album, 1)))
        assertEquals(listOf("2023_1114_221720_005A.MP4"), Album.names(Album.page(album, 2)))
        assertEquals(listOf("2023_1114_221820_006A.MP4"), Album.names(Album.page(album, 3)))
        // Child 0 of the list is the date header above the first cell, not a file cell.
        val header = Album.list(playback).getChildAt(0).findViewById<TextView>(R.id.viewTextTitle)
        // The expected text formats the oldest file's time, 1_700_000_000_000 ms, in the default
        // time zone.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd").format(1_700_000_000_000), header.text)
        val cover = Album.cell(playback, "2023_1114_221320_001A.MP4").findViewById<ImageView>(R.id.viewCover)
        // Thumbnails load asynchronously, so the test waits until the cover has a drawable.
        idleUntil { cover.drawable != null }

        // A new recording shows after pull to refresh; the camera sends its whole list at once,
        // so loading more finds nothing.
        files("Movie/2023_1114_230000_007A.MP4")
        val refresh = playback.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Pull to refresh reloads the whole list, and the new file joins it as the newest.
        refresh.autoRefresh()
        Album.loaded(playback, 3)
        refresh.autoLoadMore()
        // The two-second idle gives load more time to add anything; the count staying at three
        // shows it added nothing.
        Screens.idle(2000)
        assertEquals(3, Album.names(playback).size)
    }

    @Test
    fun withTheCardOutTheEmmcIsListedAndEmptyPagesSaySo() {
        // With the eMMC present and no card inserted, the files are put under the camera's EMMC
        // folder.
        rule.camera.emmc = true
        rule.camera.cardInserted = false
        files("EMMC/Movie/2023_1114_221320_001A.MP4")
        // As the control screen opens the album of a camera whose only storage is the eMMC.
        CameraAlbumActivity.selectCardType = 0
        val album = Album.open(rule) { CaseManager.activeCase.switchEMMCCard(0) }
        // The title now names the eMMC rather than the card.
        assertEquals("eMMC storage", Screens.text(album.requireActivity(), R.id.toolbarTitle))
        Album.loaded(Album.page(album, 0), 1)
        // The extra second lets the empty pages finish their first load before their state views
        // are read.
        Screens.idle(1000)
        // Pages 1 to 3 (snapshots, emergency and parking) have no files, and each must show its
        // state view with its own text.
        val texts = (1 until 4).map {
            val page = Album.page(album, it).requireView()
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.linearStateView).visibility)
            page.findViewById<TextView>(R.id.pageStateTextView).text
        }
        assertEquals(listOf("No photos", "No emergency videos", "No parking videos"), texts)
    }

    @Test
    fun selectAllAndDeleteOnTheCamera() {
        // There are three files but only two cells. Select all covers just the two listed, so the
        // B file survives the delete.
        files("Movie/2023_1114_221320_001A.MP4", "Movie/2023_1114_221420_002A.MP4", "Movie/2023_1114_221420_002B.MP4")
        val album = Album.open(rule)
        val playback = Album.page(album, 0)
        Album.loaded(playback, 2)
        Album.select(album)
        val action = album.requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
        assertEquals(View.VISIBLE, action.visibility)
        // performIdentifierAction runs the menu item as a tap would.
        action.menu.performIdentifierAction(R.id.menuCheckAll, 0)
        Screens.idle()
        assertEquals("Selected 2 item(s)", Screens.text(album.requireActivity(), R.id.toolbarTitle))
        // After select all, the same first menu item offers to deselect.
        assertEquals("Deselect all", action.menu.getItem(0).title)
        Screens.click(album.requireView().findViewById(R.id.btDelete))
        Album.confirm()
        // The list empties once the camera has deleted both files.
        idleUntil { Album.names(playback).isEmpty() }
        assertEquals(listOf("2023_1114_221420_002B.MP4"), File(rule.folder, "Movie").list()!!.toList())
        // Selection mode ends after the delete.
        assertEquals(View.GONE, action.visibility)
    }

    @Test
    fun aFailedDeleteKeepsTheFile() {
        files("Movie/2023_1114_221320_001A.MP4", "Movie/2023_1114_221420_002A.MP4")
        val album = Album.open(rule)
        val playback = Album.page(album, 0)
        Album.loaded(playback, 2)
        Album.select(album)
        // Here the cells are selected one by one rather than with select all.
        Screens.click(Album.cell(playback, "2023_1114_221320_001A.MP4"))
        Screens.click(Album.cell(playback, "2023_1114_221420_002A.MP4"))
        assertEquals("Selected 2 item(s)", Screens.text(album.requireActivity(), R.id.toolbarTitle))
        // Removed on the camera meanwhile: only the other one is deleted.
        File(rule.folder, "Movie/2023_1114_221320_001A.MP4").delete()
        // The delete is sent for both files. The one already gone fails and stays listed, while
        // the other is removed.
        Screens.click(album.requireView().findViewById(R.id.btDelete))
        Album.confirm()
        idleUntil { Album.names(playback).size == 1 }
        // The file that failed to delete is the one kept in the list.
        assertEquals(listOf("2023_1114_221320_001A.MP4"), Album.names(playback))
    }

    @Test
    fun downloadAVideoAndATsRemuxedToMp4() {
        files("Movie/2023_1114_221320_001A.MP4")
        // The TS file is produced by an external ffmpeg process, so this test needs ffmpeg on the
        // PATH.
        val ts = File(rule.folder, "Movie/2023_1114_221420_002A.TS")
        // This produces one second of a 64x36 test pattern at 10 fps, encoded as MPEG-2 in an
        // MPEG-TS container. -y overwrites any file at the path.
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x36:rate=10",
            "-c:v", "mpeg2video", "-f", "mpegts", "-y", ts.path).redirectErrorStream(true).start()
        // waitFor returns ffmpeg's exit code, and 0 means the TS file was written.
        assertEquals(0, ffmpeg.waitFor())
        // The TS time is one minute after the MP4's, so it lists as the newer of the two.
        ts.setLastModified(1_700_000_060_000)
        val album = Album.open(rule)
        val playback = Album.page(album, 0)
        Album.loaded(playback, 2)
        Album.select(album)
        Screens.click(Album.cell(playback, "2023_1114_221320_001A.MP4"))
        Screens.click(Album.cell(playback, "2023_1114_221420_002A.TS"))
        Screens.click(album.requireView().findViewById(R.id.btDownload))
        val norm = File(dcim, "norm")
        // The TS is saved with a lowercase .mp4 extension, showing it was remuxed, while the MP4
        // keeps its name.
        idleUntil { norm.list()?.toSet() == setOf("2023_1114_221320_001A.MP4", "2023_1114_221420_002A.mp4") }
        // The MP4 is copied as is: its content is still the "file 0" that files() wrote.
        assertEquals("file 0", File(norm, "2023_1114_221320_001A.MP4").readText())
        // Each download also leaves a JPG thumbnail, named after the video, in the public
        // documents folder.
        val thumbs = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "IRO/thumbFile")
        idleUntil { thumbs.list()?.toSet() == setOf("2023_1114_221320_001A.jpg", "2023_1114_221420_002A.jpg") }
        // The dialog closes by itself, selection ends and both cells are marked.
        Screens.idle(4000)
        assertEquals(View.GONE, album.requireView().findViewById<View>(R.id.viewActionToolbar).visibility)
        // Both cells carry the downloaded mark, and the TS is still listed under its own name.
        listOf("2023_1114_221320_001A.MP4", "2023_1114_221420_002A.TS").forEach {
            assertEquals(View.VISIBLE, Album.cell(playback, it).findViewById<View>(R.id.viewDownloaded).visibility)
        }
    }

    @Test
    fun previewSwipesDownloadsAndDeletes() {
        files("Photo/2023_1114_221320_001A.JPG", "Photo/2023_1114_221420_002A.JPG")
        val album = Album.open(rule)
        // Setting the album pager to 1 shows the Snapshots page before it is fetched below.
        album.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val snap = Album.page(album, 1)
        Album.loaded(snap, 2)
        Screens.click(Album.cell(snap, "2023_1114_221420_002A.JPG"))
        // The tapped photo opens the preview as a DialogFragment tagged preview in the page's
        // child fragment manager.
        val preview = snap.childFragmentManager.findFragmentByTag("preview") as DialogFragment
        val view = preview.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.viewPager2)
        // The preview opened on the newer photo at position 0, so position 1 is the older photo,
        // 001A.
        pager.currentItem = 1
        Screens.idle()
        val button = view.findViewById<ImageView>(R.id.viewShareDownload)
        // Before the download, the button shows the download icon; createdFromResId tells which
        // drawable resource it was built from.
        assertEquals(R.drawable.care_ui_download, shadowOf(button.drawable).createdFromResId)
        Screens.click(button)
        val photo = File(dcim, "photo/2023_1114_221320_001A.JPG")
        idleUntil { photo.isFile }
        Screens.idle(4000)
        // Downloaded: the button shares it now; the list marks it.
        assertEquals(R.drawable.care_ui_share, shadowOf(button.drawable).createdFromResId)
        assertEquals(View.VISIBLE, Album.cell(snap, "2023_1114_221320_001A.JPG").findViewById<View>(R.id.viewDownloaded).visibility)

        // Deleting from the preview removes the photo shown, 001A.
        Screens.click(view.findViewById(R.id.viewDelete))
        Album.confirm()
        idleUntil { Album.names(snap) == listOf("2023_1114_221420_002A.JPG") }
        assertEquals(listOf("2023_1114_221420_002A.JPG"), File(rule.folder, "Photo").list()!!.toList())
        // The preview's pager drops to the one remaining photo.
        assertEquals(1, pager.adapter!!.itemCount)
    }

    @Test
    fun backLeavesSelectionThenTheScreenAndRecordingStartsAgain() {
        files("Movie/2023_1114_221320_001A.MP4")
        val album = Album.open(rule)
        Album.loaded(Album.page(album, 0), 1)
        // While the album is open, the camera is not recording.
        assertFalse(rule.camera.recording)
        Album.select(album)
        val action = album.requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
        // The first back press only leaves selection mode.
        album.requireActivity().onBackPressedDispatcher.onBackPressed()
        Screens.idle()
        assertEquals(View.GONE, action.visibility)
        assertFalse(album.requireActivity().isFinishing)
        album.requireActivity().onBackPressedDispatcher.onBackPressed()
        idleUntil { album.requireActivity().isFinishing }
        // Leaving the album turns the camera's recording back on.
        assertTrue(rule.camera.recording)
    }
}
