/*
 * Tests the video player screens against a Hisi-family camera rule. They cover a full-screen
 * player activity and two player dialogs: each plays the camera's video from its URL and downloads
 * it into the playback folder, and the dialogs also delete it from the camera. Every test calls
 * host() first, which grants permissions, puts the video file in the camera's folder and makes the
 * playback directory. The dialog tests build their view model through album(), and the download
 * and delete path goes through downloadThenDelete, which checks the page callbacks collected in
 * told in order. Shot and close clicks run inside Screens.crashes, so any exception reaching the
 * default uncaught handler is collected and must be none.
 */
package cn.renvofen.zs

import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.zs.ui.camera.album.CameraAlbumViewModel
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.xiao.nicevideoplayer.NiceVideoPlayer
import java.io.File
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import m.mifan.acase.onMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.camera.StandInCamera
import tv.danmaku.ijk.media.player.widget.controller.VideoView

/** The players of other versions on a Hisi stand-in camera's video: play, download, delete. */
@RunWith(RobolectricTestRunner::class)
class OtherVersionPlayersTest {

    /**
     * The rule supplies both the camera's host, used in url, and its folder, used in onCamera.
     */
    @get:Rule
    val camera = CameraRule(StandInCamera.Family.HISI)

    /**
     * One name serves three places: the camera's norm folder, the URL path and the local copy.
     * That is why the delete callback is expected to report "norm/$name".
     */
    private val name = "2023_11_14_221320_F.MP4"
    /**
     * A getter, so the host is read at each use while the test runs rather than when the class is
     * built.
     */
    private val url get() = "http://${camera.camera.host}/norm/$name"
    /**
     * The file the camera serves at url; its absence after a delete shows the camera really
     * removed it.
     */
    private val onCamera get() = File(camera.folder, "norm/$name")
    /**
     * Where a download of the same name lands; comparing its text with "video" proves the bytes
     * came from the camera.
     */
    private val copy get() = File(MediaStorage.getPath(MediaStorage.DIRECTORY_TYPE_PLAYBACK, name))

    /** The camera holds the video; an empty screen to start from. */
    private fun host(): FragmentActivity {
        Screens.grantAllPermissions()
        // The text "video" is what the copy checks compare against.
        onCamera.writeText("video")
        // The playback directory is made ahead, so a download has a folder to write into.
        MediaStorage.getMediaDirectory(MediaStorage.DIRECTORY_TYPE_PLAYBACK).mkdirs()
        // A plain activity set up to resumed, used only to start screens and show dialogs.
        return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @Test
    fun hisiPlayerActivityPlaysAndDownloads() {
        val from = host()
        // Opens the player on url with a time in milliseconds and a title resource; Screens.next
        // then asserts that the next intent started is HiSiVideoPlayerActivity and launches it.
        HiSiVideoPlayerActivity.open(from, url, 1_700_000_000_000, R.string.cam_playback)
        val activity = Screens.next(from, HiSiVideoPlayerActivity::class.java)
        idleUntil { activity.findViewById<NiceVideoPlayer>(R.id.viewPlayer).isPlaying }

        Screens.click(activity.findViewById(R.id.viewButtonDownloadShare))
        // The label turning to the share text marks the end of the download, so the copy can be
        // read right after.
        idleUntil { Screens.text(activity, R.id.viewDownloadShare) == activity.getString(R.string.share_text) }
        assertEquals("video", copy.readText())
    }

    /** The camera album's side: its view model deletes on the camera; its page hears of downloads and deletes. */
    private val told = mutableListOf<String>()
    /**
     * Each download callback appends "downloaded", and each delete appends the list of paths that
     * succeeded. downloadThenDelete compares told against that exact sequence.
     */
    private val page = object : RemoteAlbumPageDelegate.Callback {
        override fun onDownloadCallback(path: List<String>, success: List<String>) { told += "downloaded" }
        override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {}
        override fun onDeleteCallback(path: List<String>, success: List<String>) { told += "deleted $success" }
    }

    /**
     * The host is passed as both constructor arguments, and every event method is left empty,
     * since the tests check results through page and the files instead.
     */
    private fun album(host: FragmentActivity) = CameraAlbumViewModel(host, host).apply {
        init(object : CameraAlbumViewModel.Event {
            override fun onStartDownload(path: List<DownloadInfo>, pageId: Int, callback: RemoteAlbumPageDelegate.Callback) {}
            override fun onItemSelectedChange(selectedCount: Int) {}
            override fun onDeleteComplete() {}
            override fun onShowLoading(work: Boolean) {}
            override fun onRelease() {}
            override fun showSelectView(show: Boolean) {}
        })
    }

    /**
     * Connects a case to the rule's camera and lists its media on the main thread; the dialogs
     * take this list and the date of its first item.
     */
    private fun cameraVideos() = camera.connectCase().let { case -> onMain { case.getMediaFiles(2, 0, false, true) } }

    /** Downloads the camera video [dialog] shows, which [player] then plays; deletes it on the camera. */
    private fun downloadThenDelete(host: FragmentActivity, dialog: DialogFragment, player: () -> Player?) {
        val view = dialog.requireView()
        Screens.click(view.findViewById(R.id.viewButtonDownloadShare))
        // player() can be null until a player is attached, so the wait treats null as not yet
        // playing.
        idleUntil { copy.isFile && player()?.isPlaying == true }
        assertEquals(listOf("downloaded"), told)
        assertEquals(host.getString(R.string.share_text), view.findViewById<TextView>(R.id.viewDownloadShare).text)

        Screens.click(view.findViewById(R.id.viewDelete))
        // button1 is the positive button of the confirmation dialog; button2 would cancel it.
        Screens.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        // The dialog removes itself once the delete is done, which is what this wait keys on.
        idleUntil { !dialog.isAdded }
        assertEquals(listOf("downloaded", "deleted [norm/$name]"), told)
        assertFalse(onCamera.exists())
    }

    /** The EXO player dialog over the camera's videos, once it plays the first. */
    private fun exoDialog(host: FragmentActivity): EXOVideoPlayerFragment {
        val list = cameraVideos()
        // url is passed twice, followed by the title, the first camera item's date, the page
        // callback and the whole list.
        val dialog = EXOVideoPlayerFragment(album(host), url, url, R.string.cam_playback, list[0].date, page, list)
        dialog.show(host.supportFragmentManager, "player")
        // Lets the show transaction commit, so requireView has a view to return before the wait
        // below.
        Screens.idle()
        idleUntil { dialog.requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).player?.isPlaying == true }
        return dialog
    }

    @Test
    fun exoPlayerDialogPlaysDownloadsAndDeletes() {
        val host = host()
        val dialog = exoDialog(host)
        downloadThenDelete(host, dialog) { dialog.requireView().findViewById<StyledPlayerView>(R.id.viewPlayer).player }
    }

    @Test
    fun exoPlayerDialogPlaysOnAfterACancelledDeleteAndClosesDuringAShot() {
        val host = host()
        val dialog = exoDialog(host)
        val view = dialog.requireView()
        val playerView = view.findViewById<StyledPlayerView>(R.id.viewPlayer)

        Screens.click(view.findViewById(R.id.viewDelete))
        // button2 cancels the delete, so the camera file must survive and playback is resumed with
        // the play view.
        Screens.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2))
        Screens.click(view.findViewById(R.id.playerPlayView))
        idleUntil(5_000) { playerView.player?.isPlaying == true }
        assertTrue(onCamera.exists())
        // The screen paused and back: the play button plays on.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(host); callActivityOnResume(host) }
        Screens.click(view.findViewById(R.id.playerPlayView))
        idleUntil(5_000) { playerView.player?.isPlaying == true }

        // The shot is clicked and the close follows at once with a 5 s idle; any exception thrown
        // meanwhile lands in the returned list.
        assertEquals(emptyList<Throwable>(), Screens.crashes {
            view.findViewById<View>(R.id.bt_shot).performClick()
            Screens.click(view.findViewById(R.id.viewClose), 5000)
        })
        assertFalse(dialog.isAdded)
        // Closing the dialog must also detach the player from its view.
        assertNull(playerView.player)
    }

    @Test
    fun previewPlayerDialogDownloadsPlaysTheCopyAndDeletes() {
        val host = host()
        val list = cameraVideos()
        val dialog = PreviewVideoPlayerFragment(album(host), url, url, R.string.cam_playback, list[0].date, page, list)
        dialog.show(host.supportFragmentManager, "player")
        Screens.idle()
        // The preview dialog's player view is a VideoView frame, and a StyledPlayerView child may
        // not be there yet. The lambda therefore gives null until one appears.
        val frame = dialog.requireView().findViewById<VideoView>(R.id.viewPlayer)
        downloadThenDelete(host, dialog) { frame.children.filterIsInstance<StyledPlayerView>().firstOrNull()?.player }
    }

    @Test
    fun previewPlayerDialogClosesDuringAShotAndAtTheSystemsRestore() {
        // Called only for its setup of files, permissions and folders; its activity goes unused.
        host()
        // A separate controller is kept, so the same screen can later be recreated.
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val list = cameraVideos()
        // Each call builds and shows a fresh dialog on the screen's current instance, then idles.
        fun open() = PreviewVideoPlayerFragment(album(screen.get()), url, url, R.string.cam_playback, list[0].date, page, list)
            .also { it.show(screen.get().supportFragmentManager, "player"); Screens.idle() }

        val dialog = open()
        assertEquals(emptyList<Throwable>(), Screens.crashes {
            dialog.requireView().findViewById<View>(R.id.bt_shot).performClick()
            Screens.click(dialog.requireView().findViewById(R.id.viewClose), 5000)
        })
        assertFalse(dialog.isAdded)

        open()
        // Recreating the activity goes through a configuration change; the assertion below
        // requires that the "player" dialog is not restored on the new instance.
        screen.recreate()
        Screens.idle()
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("player"))
    }
}
