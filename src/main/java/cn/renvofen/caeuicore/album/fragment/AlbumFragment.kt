/*
 * Hosts a tabbed album screen: a ViewPager of page fragments bound to a TabLayout, with one page
 * per title resource id. It forwards selection, delete and share commands to whichever page
 * controller registered last. Subclasses supply the delegate, the two views and the titles, and
 * onViewInit builds the adapter from them, so all four must be ready by then. Pages register
 * through onSetPageFragmentController, which makes the newest one current and keeps each distinct
 * one in a list that is emptied on destroy. While no controller has registered, every command
 * except the delete dialog does nothing.
 */
package cn.renvofen.caeuicore.album.fragment

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.album.page.PageFragmentController
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.fragment.ACTION_DELETE
import cn.renvofen.caeuicore.album.page.fragment.ACTION_SHARE
import cn.renvofen.caeuicore.base.OnBackPressedFragment

import com.google.android.material.tabs.TabLayout

import java.util.concurrent.CopyOnWriteArrayList

abstract class AlbumFragment : OnBackPressedFragment(), PageFragmentEvent {
    /**
     * Replaced on each registration, so commands go to whichever page registered most recently;
     * null until the first one does.
     */
    protected var pageFragmentController: PageFragmentController? = null

    /** 维护所有pageFragmentController列表 */
    protected val pageFragmentControllerList = CopyOnWriteArrayList<PageFragmentController>()

    /** 相册的获取、删除代理 */
    abstract val delegate: AlbumPageDelegate

    /** Page ViewPager */
    abstract val viewPagerView: ViewPager

    /** Page tab view */
    abstract val tabLayoutView: TabLayout

    /** Page Tab 标题资源Id */
    abstract val titles: IntArray

    /**
     * Open so subclasses can supply an adapter that builds other page fragments; this fragment is
     * passed both as host, whose child fragment manager holds the pages, and as the event
     * receiver.
     */
    protected open fun getPageAdapter(): AlbumPageFragmentAdapter {
        return AlbumPageFragmentAdapter(this, titles, delegate, this)
    }

    private fun setup() {
        viewPagerView.let {
            it.adapter = getPageAdapter()
            tabLayoutView.setupWithViewPager(it)
            // Keeps up to three pages on each side of the current one, so with four or fewer
            // titles no page is torn down while swiping.
            it.offscreenPageLimit = 3
        }
    }

    override fun onViewInit() {
        super.onViewInit()
        setup()
    }

    override fun onItemSelectedChange(selectedCount: Int) {
    }

    protected open fun onSelectViewChange(on: Boolean) {
    }

    override fun onItemClick(position: Int, item: MediaItem) {

    }

    fun enableSelectionView(enable: Boolean) {
        println("========enableSelectionView:enable=$enable , $pageFragmentController")
        pageFragmentController?.onSelectViewChange(enable)
    }

    fun callAllSelectedAction(selected: Boolean) {
        pageFragmentController?.onSelectedAll(selected)
    }

    /**
     * Stops before the dialog only when a controller exists and reports zero selected; with no
     * controller the dialog is still shown.
     */
    fun callDeleteAction(isSelectAll: Boolean = false) {
        pageFragmentController?.let {
            if (it.selectedCount == 0) return
        }
        // The delete action is sent only after the user confirms the dialog.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                pageFragmentController?.onActionChange(ACTION_DELETE)
                // On confirm the controller first gets ACTION_DELETE and then the select-all flag,
                // and the subclass hook then turns selection mode off; cancel changes nothing.
                pageFragmentController?.markAllSelected(isSelectAll)
                onSelectViewChange(false)
            }
            .show()
    }

    fun callShareAction() {
        pageFragmentController?.onActionChange(ACTION_SHARE)
    }

    override fun onSetPageFragmentController(pageFragmentController: PageFragmentController) {
        this.pageFragmentController = pageFragmentController
        // addIfAbsent keeps a page that registers twice from being listed twice, while the current
        // controller is still switched to it.
        pageFragmentControllerList.addIfAbsent(pageFragmentController)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the list of page controllers when the host is destroyed; the current controller
        // field keeps its value.
        pageFragmentControllerList.clear()
    }
}
