/*
 * Exercises the album for an MS-family camera, whose files the helper writes with modification
 * times a minute apart so that their order is known. One test covers paging of twenty with load
 * more, the three tabs, the rear-camera switch in the album menu, and leaving the screen while
 * that switch's delayed reset is still pending. The other two open the player on a playback video.
 * One switches to the rear video and checks that the download copies the rear file; the other
 * deletes from the player and checks that the file is gone from the camera's folder.
 */
package cn.renvofen.zs.ui.camera.album

import android.os.Environment
import android.widget.TextView
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.player.VideoPlayerParentFragment
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class CameraAlbumMsTest {

    @get:Rule
    val rule = CameraRule(StandInCamera.Family.MS)

    @After
    fun tearDown() = Album.forgetMediaFolders()

    /**
     * Each file's content is its own path, so a downloaded copy shows which camera file it came
     * from. Minute m gives 1_700_000_000_000 + m × 60 000 ms; for example, minute 2 is 120 000 ms
     * after minute 0.
     */
    private fun file(path: String, minute: Int) =
        File(rule.folder, path).apply { parentFile!!.mkdirs(); writeText(path); setLastModified(1_700_000_000_000 + minute * 60_000L) }

    @Test
    fun pagesOfTwentyLoadMoreAndTheRearFolder() {
        (0 until 21).forEach { file("DCIM/FILE%03d.MP4".format(it), it) }
        // The other folders get minutes 30 to 33, after all 21 playback files, which take minutes
        // 0 to 20.
        file("Photo/IMG001.JPG", 30)
        file("Event/EMR001.MP4", 31)
        file("reardir/DCIM/REAR001.MP4", 32)
        file("reardir/Photo/REARIMG1.JPG", 33)
        val album = Album.open(rule)
        val tabs = album.requireView().findViewById<TabLayout>(R.id.viewTabLayout)
        assertEquals(listOf("Playback", "Snapshots", "Emergency"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val playback = Album.page(album, 0)
        // Only 20 of the 21 videos show at first, newest first, so FILE020 heads the list.
        Album.loaded(playback, 20)
        assertEquals("FILE020.MP4", Album.names(playback).first())
        // Load more fetches the next page, and the oldest file, FILE000, then ends the list.
        playback.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
        Album.loaded(playback, 21)
        assertEquals("FILE000.MP4", Album.names(playback).last())
        assertEquals(listOf("IMG001.JPG"), Album.names(Album.page(album, 1)))
        assertEquals(listOf("EMR001.MP4"), Album.names(Album.page(album, 2)))

        // The rear camera's files: the page shown reloads, the next page on its tab.
        Screens.click(album.menuSwitchCamLy!!)
        // The switch's title tells which camera's files are listed now.
        assertEquals("Rear", album.menuSwitchCamLy!!.findViewById<TextView>(R.id.titleSwitch).text)
        // After the switch only the rear playback file is listed, so the page drops to one.
        Album.loaded(playback, 1)
        assertEquals(listOf("REAR001.MP4"), Album.names(playback))
        tabs.getTabAt(1)!!.select()
        // The snapshot page fetches its rear list once its tab is selected, so the test waits for
        // it rather than asserting at once.
        idleUntil { Album.names(Album.page(album, 1)) == listOf("REARIMG1.JPG") }

        // Leaving the screen within the switch's 5 s: its delayed reset finds no view.
        Screens.click(album.menuSwitchCamLy!!)
        // commitNow removes the album at once, so the five-second idle runs the switch's pending
        // reset with the view gone. The test passes if nothing throws.
        album.parentFragmentManager.beginTransaction().remove(album).commitNow()
        Screens.idle(5000)
    }

    /** Opens the album on its [count] playback videos and plays [name]. */
    private fun play(count: Int, name: String): VideoPlayerParentFragment {
        // Each call opens a fresh album, so play is called once per test.
        val playback = Album.page(Album.open(rule), 0)
        Album.loaded(playback, count)
        return Album.play(playback, name).also { Screens.idle(1000) }
    }

    @Test
    fun thePlayerSwitchesToTheRearVideo() {
        file("DCIM/FILE001.MP4", 0)
        file("reardir/DCIM/FILE001.MP4", 0)
        val player = play(1, "FILE001.MP4")
        // Both the front and the rear folder hold FILE001.MP4, so the switch has a matching rear
        // video to play.
        Screens.click(player.requireView().findViewById(R.id.viewSwitchShot), 1000)
        // What plays now is what the player downloads.
        Screens.click(player.requireView().findViewById(R.id.viewButtonDownloadShare))
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ZSCameraFile/norm/FILE001.MP4")
        idleUntil { copy.isFile }
        // The copy holds the rear file's path, as written by file(), which shows that it came from
        // the rear folder.
        assertEquals("reardir/DCIM/FILE001.MP4", copy.readText())
    }

    @Test
    fun thePlayersDeleteRemovesTheVideoFromTheCamera() {
        file("DCIM/FILE001.MP4", 0)
        file("DCIM/FILE002.MP4", 1)
        val player = play(2, "FILE002.MP4")
        Screens.click(player.requireView().findViewById(R.id.viewDelete))
        Album.confirm()
        idleUntil { !player.isAdded }
        // After the player closes, only FILE001 is left on the camera's card.
        assertEquals(listOf("FILE001.MP4"), File(rule.folder, "DCIM").list()!!.toList())
    }
}
