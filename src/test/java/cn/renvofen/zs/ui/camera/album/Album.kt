package cn.renvofen.zs.ui.camera.album

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.zs.R
import cn.renvofen.zs.Screens
import cn.renvofen.zs.ui.player.BaseVideoContentFragment
import cn.renvofen.zs.ui.player.VideoPlayerParentFragment
import m.mifan.acase.CameraRule
import m.mifan.acase.idleUntil
import m.mifan.acase.onMain
import org.robolectric.shadows.ShadowDialog

/** The camera album as a user drives it, on the stand-in camera. */
object Album {

    /** Connects to the camera and opens the album as the control screen does (a plain start). */
    fun open(rule: CameraRule, beforeOpen: suspend () -> Unit = {}): CameraAlbumFragment {
        forgetMediaFolders()
        Screens.grantAllPermissions()
        val case = rule.connectCase()
        onMain { case.connectTo(); beforeOpen() }
        val activity = Screens.launch(CameraAlbumActivity::class.java)
        return activity.supportFragmentManager.fragments.single() as CameraAlbumFragment
    }

    /** MediaStorage keeps its folders for the process; each test has its own external storage. */
    fun forgetMediaFolders() = listOf("directory", "snapDirectory", "emergencyDirectory", "parkDirectory", "playbackDirectory")
        .forEach { MediaStorage::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }

    fun page(album: CameraAlbumFragment, index: Int): Fragment {
        val pager = album.requireView().findViewById<ViewPager>(R.id.viewPager)
        return (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, index) as Fragment
    }

    fun list(page: Fragment): RecyclerView = page.requireView().findViewById(R.id.viewRecyclerView)

    /** File names the page lists, in order. */
    fun names(page: Fragment) = (list(page).adapter as GroupAlbumAdapter<*>).getItemList().map { it.mediaItemFileName }

    /** Waits until the page lists [count] files. */
    fun loaded(page: Fragment, count: Int) = idleUntil { names(page).size == count }

    /** The cell showing [name]. */
    fun cell(page: Fragment, name: String): View {
        val list = list(page)
        val adapter = list.adapter as GroupAlbumAdapter<*>
        val position = (0 until adapter.itemCount).first { adapter.getItem(it)?.mediaItemFileName == name }
        return list.layoutManager!!.findViewByPosition(position)!!
    }

    /** Turns on selection mode from the toolbar's menu. */
    fun select(album: CameraAlbumFragment) {
        album.requireView().findViewById<Toolbar>(R.id.viewToolbar).menu.performIdentifierAction(R.id.menuSelectViewOn, 0)
        Screens.idle()
    }

    /** Taps a video of the page: the player it opens. */
    fun play(page: Fragment, name: String): VideoPlayerParentFragment {
        Screens.click(cell(page, name))
        return page.childFragmentManager.findFragmentByTag("playView") as VideoPlayerParentFragment
    }

    /** The EXO or IJK content of the player. */
    fun content(player: VideoPlayerParentFragment) =
        player.childFragmentManager.findFragmentById(R.id.viewPlayerContainer) as BaseVideoContentFragment

    /** Answers the latest confirm dialog with OK. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }
}
