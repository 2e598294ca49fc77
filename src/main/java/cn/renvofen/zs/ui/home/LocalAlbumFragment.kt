/*
 * Shows the local album as photo and movie tabs on top of AlbumFragment, supplying its tab layout,
 * pager, titles and a LocalAlbumViewModel as page delegate. It adds a selection mode that hides
 * the tabs and locks paging. It also shows an action toolbar titled with the selected count and
 * hooks back presses. The toolbar's navigation button, a back press or the base class's selection
 * callback leave the mode again. The toolbar menu calls the base class's delete and share actions.
 */
package cn.renvofen.zs.ui.home

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager

import cn.renvofen.caeuicore.album.fragment.AlbumFragment
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import m.mifan.ui.widget.PressImageView
import cn.renvofen.caeuicore.widget.ViewPagerX
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.home.viewmodel.LocalAlbumViewModel

import com.google.android.material.tabs.TabLayout

class LocalAlbumFragment : AlbumFragment() {

    private lateinit var viewModel: LocalAlbumViewModel

    /**
     * These getters look up views on every read, so they work only while the fragment's view
     * exists.
     */
    override val tabLayoutView: TabLayout get() {
        return requireView().findViewById(R.id.viewTabLayout)
    }

    override val viewPagerView: ViewPager get() {
        return requireView().findViewById(R.id.viewPager)
    }

    override val titles: IntArray get() {
        return intArrayOf(R.string.cam_setting_photo, R.string.cam_setting_movie)
    }

    override val delegate: AlbumPageDelegate get() {
        return viewModel
    }

    override fun layout(): Int {
        return R.layout.frg_local_album
    }

    override fun onViewInit() {

        // Must run before super.onViewInit(). delegate returns this lateinit field and would
        // throw if read before it is assigned.
        viewModel = LocalAlbumViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())

        super.onViewInit()

        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .inflateMenu(R.menu.menu_local_album_action_bar)

        requireView().findViewById<PressImageView>(R.id.viewActionSelectViewOn)
            .setOnClickListener {
                selectView(true)
            }

        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .setNavigationOnClickListener {
                selectView(false)
            }

        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menuDelete -> {
                        callDeleteAction()
                    }

                    R.id.menuShare -> {
                        callShareAction()
                    }
                }
                // Returns true for every item, so each menu click counts as handled, even for ids
                // not matched above.
                true
            }
    }

    /**
     * Keeps the toolbar, tabs and pager in step when the base class switches selection mode
     * itself.
     */
    override fun onSelectViewChange(on: Boolean) {
        super.onSelectViewChange(on)
        selectView(on)
    }

    private fun itemSelectedChange(count: Int) {
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .title = count.toString()
    }

    /**
     * Switching on shows the toolbar, hides the tabs, disables paging and resets the title to "0";
     * switching off reverses each step.
     */
    private fun selectView(on: Boolean) {
        enableSelectionView(on)
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .visibility = if (on) View.VISIBLE else View.GONE
        hookBackPressed(on)
        requireView().findViewById<TabLayout>(R.id.viewTabLayout)
            .apply {
                visibility = if (on) {
                    View.GONE
                } else View.VISIBLE
            }
        requireView().findViewById<ViewPagerX>(R.id.viewPager)
            .isUserInputEnabled = !on
        if (on) {
            itemSelectedChange(0)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // A visible toolbar means selection mode is on, so a back press leaves it after the base
        // handling.
        if (requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
                .visibility == View.VISIBLE
        ) {
            selectView(false)
        }
    }

    override fun onItemSelectedChange(selectedCount: Int) {
        super.onItemSelectedChange(selectedCount)
        // Shows the count as the toolbar title, for example "3" with three items selected.
        itemSelectedChange(selectedCount)
    }
}
