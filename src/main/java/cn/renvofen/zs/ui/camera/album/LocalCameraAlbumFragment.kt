/*
 * Shows locally stored camera media as tabbed album pages, with a selection mode for bulk
 * select-all, delete and share. onViewInit builds the view model, picks three or four tab titles,
 * then lets the base AlbumFragment build tabs and pager before wiring toolbars, buttons and the
 * tab listener. Selection state lives per tab position in the shared
 * appViewModel.localPageSelectMap: handlers change the entry at currentPosition and repost the
 * map, and one observer redraws the selection UI from that entry. The view model reports back
 * through the Event callbacks for selected count, delete completion and loading.
 */
package cn.renvofen.zs.ui.camera.album

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager

import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.fragment.AlbumFragment
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.caeuicore.widget.ViewPagerX
import cn.renvofen.zs.App
import cn.renvofen.zs.AppViewModel
import cn.renvofen.zs.R

import com.google.android.material.tabs.TabLayout

class LocalCameraAlbumFragment : AlbumFragment(),
    LocalCameraAlbumViewModel.Event {
    /**
     * Backs delegate, so reading delegate before onViewInit assigns this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: LocalCameraAlbumViewModel
    /**
     * Index of the selected tab and the key into localPageSelectMap; starts at 0 and changes only
     * in the tab listener.
     */
    private var currentPosition = 0

    /**
     * Resolved on first use from the App's provider; throws NullPointerException when the
     * application is not an App.
     */
    val appViewModel by lazy {
        if (requireActivity().application is App)
            (requireActivity().application as App).getAppViewModelProvider().get(AppViewModel::class.java)
        else
            throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }
    private var isSelectAll = false
    private var currentShowSelectView = false
    /**
     * Three titles by default; onViewInit may replace the array with a four-title one.
     */
    private var albumTitleList = intArrayOf(
        R.string.cam_playback,
        R.string.cam_snap,
        R.string.cam_emergency
    )
    /**
     * Holds the previous tab only so onTabSelected can tell a real change from a repeat.
     */
    private var prePosition = -1

    /**
     * Created on first show; NONE skips locking, so first access must come from one thread.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(requireContext())
    }

    override val delegate: AlbumPageDelegate get() {
        return viewModel
    }

    /**
     * Looked up on every access; requireView throws if the view is gone.
     */
    override val tabLayoutView: TabLayout get() {
        return requireView().findViewById(R.id.viewTabLayout)
    }

    override val viewPagerView: ViewPager get() {
        return requireView().findViewById(R.id.viewPager)
    }

    override val titles: IntArray get() {
        return albumTitleList
    }

    /**
     * Reads titles at call time, so after the swap in onViewInit it gets whichever array is
     * current.
     */
    override fun getPageAdapter(): AlbumPageFragmentAdapter {
        return HISILocalAlbumPageFragmentAdapter(this, titles, delegate, this)
    }

    override fun onViewInit() {
        // Built through reflection with a (LifecycleOwner, Context) constructor; if that
        // constructor is absent, getConstructor throws NoSuchMethodException.
        viewModel = LocalCameraAlbumViewModel::class.java
            .getConstructor(
                LifecycleOwner::class.java,
                Context::class.java
            ).newInstance(
                this,
                requireContext()
            )

        // Passes this fragment, which implements LocalCameraAlbumViewModel.Event.
        viewModel.init(this)

        // The parking tab is only shown when the parking monitor folder has files
        val mediaDirectory = MediaStorage.getMediaDirectory(44)
        // The parking tab appears only when this folder has files. The field is swapped before
        // super.onViewInit(), so any titles or getPageAdapter() call made after that point
        // sees four titles instead of three.
        if (MediaStorage.hasFiles(mediaDirectory.absolutePath)) {
            println("停车监控文件夹有文件")
            albumTitleList = intArrayOf(
                R.string.cam_playback,
                R.string.cam_snap,
                R.string.cam_emergency,
                R.string.cam_parking
            )
        } else {
            println("停车监控文件夹有为空或不存在")
        }

        // Must come after viewModel is set, because the base setup reads delegate, titles and the
        // page adapter.
        super.onViewInit()

        requireView().findViewById<Toolbar>(R.id.viewToolbar)
            .inflateMenu(R.menu.menu_camera_album)

        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .inflateMenu(R.menu.menu_camera_album_action_bar)

        // Leaves selection mode: hides the selection UI through the observer, clears the page's
        // all-select flag and resets menu item 0 to the select-all label.
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .setNavigationOnClickListener {
                postSelectView(false)
                // A missing entry is skipped by ?., but a null map value still throws at !!.
                appViewModel.localPageSelectMap.value!![currentPosition]?.isAllSelect =
                    false
                requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
                    .menu
                    .getItem(0).title = resources.getString(R.string.all_select)
            }

        requireView().findViewById<Toolbar>(R.id.viewToolbar)
            .setNavigationOnClickListener {
                requireActivity().finish()
            }

        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .setOnMenuItemClickListener {
                if (it.itemId == R.id.menuCheckAll) {
                    // The handler passes the new state, and the title then names the next action.
                    // For example, with the page's flag false it selects all, shows "cancel all"
                    // and stores true.
                    val bean = appViewModel.localPageSelectMap.value!![currentPosition]!!
                    isSelectAll = bean.isAllSelect
                    callAllSelectedAction(!isSelectAll)
                    if (isSelectAll)
                        it.title = resources.getString(R.string.all_select)
                    else
                        it.title = resources.getString(R.string.to_cancel_all)
                    isSelectAll = !isSelectAll
                    bean.isAllSelect = isSelectAll
                }
                true
            }

        requireView().findViewById<ImageView>(R.id.btDelete).setOnClickListener {
            // Passes the page's all-select flag, or false when the tab has no entry.
            callDeleteAction(appViewModel.localPageSelectMap.value!![currentPosition]?.isAllSelect ?: false)
        }

        requireView().findViewById<ImageView>(R.id.btShare).setOnClickListener {
            callShareAction()
        }

        requireView().findViewById<Toolbar>(R.id.viewToolbar)
            .setOnMenuItemClickListener {
                // Enters selection mode only through the posted map; the observer then shows the
                // action bar.
                if (it.itemId == R.id.menuSelectViewOn) {
                    currentShowSelectView = true
                    postSelectView(true)
                }
                true
            }

        // Redraws for whichever tab is current; a tab without an entry counts as not selecting.
        appViewModel.localPageSelectMap.observe(viewLifecycleOwner) {
            val bean = it[currentPosition]
            currentShowSelectView = bean?.showSelectView ?: false
            selectView(
                it[currentPosition]?.showSelectView
                    ?: false
            )
        }

        initListener()
    }

    private fun initListener() {
        requireView().findViewById<TabLayout>(R.id.viewTabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // currentPosition is updated before the reset, so the reset acts on the newly
                    // selected tab, e.g. moving from tab 1 to 3 clears entry 3.
                    prePosition = currentPosition
                    currentPosition = tab?.position ?: 0
                    if (prePosition != currentPosition) {
                        postSelectView(false)
                        appViewModel.localPageSelectMap.value!![currentPosition]?.isAllSelect =
                            false
                        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
                            .menu
                            .getItem(0).title = resources.getString(R.string.all_select)
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

            })
    }

    /**
     * Mutates the entry in place, then reposts the same map so observers fire; postValue delivers
     * later on the main thread, not within this call.
     */
    private fun postSelectView(isShow: Boolean) {
        val bean = appViewModel.localPageSelectMap.value!![currentPosition]
        bean?.showSelectView = isShow
        appViewModel.localPageSelectMap.postValue(appViewModel.localPageSelectMap.value)
    }

    override fun layout(): Int {
        return R.layout.frg_local_camera_album
    }

    /**
     * Toggles base selection, the action toolbar and the delete/share bar, and blocks paging
     * swipes while selecting.
     */
    private fun selectView(show: Boolean) {
        enableSelectionView(show)
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .isVisible = show
        requireView().findViewById<LinearLayout>(R.id.viewDeleteDownload)
            .isVisible = show
        requireView().findViewById<ViewPagerX>(R.id.viewPager).isUserInputEnabled = !show
        if (show) {
            // Entering selection always starts the title at zero selected items.
            itemSelectedChange(0)
        } else {
            requireView().findViewById<TextView>(R.id.toolbarTitle).text =
                resources.getString(R.string.title_text_local_album)
        }
    }

    /**
     * super runs first in both cases; while the action toolbar is visible, back leaves selection
     * mode instead of closing the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val isVisible = requireView().findViewById<Toolbar>(R.id.viewActionToolbar).isVisible
        if (isVisible) {
            postSelectView(false)
        } else {
            requireActivity().finish()
        }
    }

    /**
     * Title is prefix string, count, suffix string; count 3 gives the prefix, then "3", then the
     * suffix.
     */
    private fun itemSelectedChange(count: Int) {
        requireView().findViewById<TextView>(R.id.toolbarTitle).text =
            "${resources.getString(R.string.text_already_select)}$count${resources.getString(R.string.text_item)}"
    }

    override fun onItemSelectedChange(count: Int) {
        // Forwards to the base class, then mirrors the count in the title.
        super.onItemSelectedChange(count)
        itemSelectedChange(count)
    }

    override fun onDeleteComplete() {
        // After a delete, selection mode is left through the same posted-map path as the back
        // button.
        postSelectView(false)
    }

    override fun onShowLoading(isShow: Boolean) {
        showLoading(
            isShow
        )
    }

    private fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingDialog.show()
        } else {
            // hide() keeps the dialog instance, so the lazy dialog is reused on the next show.
            loadingDialog.hide()
        }
    }
}
