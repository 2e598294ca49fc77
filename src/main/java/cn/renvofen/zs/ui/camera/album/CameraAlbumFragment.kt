/*
 * Shows a dash camera's remote album as tabs in a ViewPager, with a selection mode, delete and
 * download actions and, on some devices, a front/rear camera switch. Selection state for each tab
 * lives in appViewModel.pageSelectMap, keyed by the tab index held in currentPosition.
 * postSelectView changes the current tab's entry and re-posts the LiveData. The observer then
 * calls selectView, which swaps the toolbars and locks paging. onViewInit must build viewModel
 * before super.onViewInit, because delegate and titles read it.
 */
package cn.renvofen.zs.ui.camera.album

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.fragment.RemoteAlbumFragment
import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.fragment.FragmentDataProvider
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.caeuicore.widget.ViewPagerX
import cn.renvofen.zs.App
import cn.renvofen.zs.AppViewModel
import cn.renvofen.zs.R

import com.google.android.material.tabs.TabLayout

import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.ly.LyCase

/**
 * 相机相册Fragment
 */
class CameraAlbumFragment : RemoteAlbumFragment(), CameraAlbumViewModel.Event, FragmentDataProvider {

    /**
     * Created in onViewInit; delegate, titles and the listeners all read it, so none of them may
     * run before onViewInit.
     */
    private lateinit var viewModel: CameraAlbumViewModel
    /**
     * Kept only so onDestroy can release it; each download replaces the previous instance.
     */
    private var downloaderDialog: DownloaderDialog? = null
    override val delegate: RemoteAlbumPageDelegate
        get() = viewModel

    override val tabLayoutView: TabLayout
        get() = requireView().findViewById(R.id.viewTabLayout)

    override val viewPagerView: ViewPager
        get() = requireView().findViewById(R.id.viewPager)

    /**
     * The fragment is passed both as owner and as FragmentDataProvider, and titles is computed
     * again on this access.
     */
    override fun getPageAdapter(): AlbumPageFragmentAdapter =
        HISIAlbumPageFragmentAdapter(this, titles, delegate, this)
    /**
     * The parking tab is added only for LyCase when viewModel.haveParkAlbum() is true. Otherwise
     * there are three tabs. A tab's index is the currentPosition key used in pageSelectMap.
     */
    override val titles: IntArray
        get() {
            var titles: IntArray
            // Checked on every read of titles, so the tab count follows the active case and
            // haveParkAlbum() at the moment of the call.
            if(CaseManager.activeCase is LyCase){
                    if(viewModel.haveParkAlbum())
                        titles =  intArrayOf(
                            R.string.cam_playback,
                            R.string.cam_snap,
                            R.string.cam_emergency,
                            R.string.cam_parking
                        )
                else
                    titles =  intArrayOf(
                    R.string.cam_playback,
                    R.string.cam_snap,
                    R.string.cam_emergency
                )
            }else{
                titles =  intArrayOf(
                    R.string.cam_playback,
                    R.string.cam_snap,
                    R.string.cam_emergency
                )
            }
            return titles
        }

    /**
     * Index of the selected tab, starting at 0; every read and write of pageSelectMap goes through
     * this key.
     */
    private var currentPosition = 0
    /**
     * Used only in onTabSelected to tell a real tab change from a repeat of the same index.
     */
    private var prePosition = -1
    /**
     * Mirrors showSelectView of the current tab's entry, as last seen by the observer;
     * showSelectView uses it to skip posts that change nothing.
     */
    private var currentShowSelectView = false
    private var isSelectAll = false
    var titleSwitch: TextView? = null
    var menuSwitchCamLy: LinearLayout? = null
    /**
     * Toggled by the camera switch; read by getIsRearDir and passed to onSwitchShot after a tab
     * change.
     */
    private var isRearDir = false

    /**
     * Resolved on first use; throws NullPointerException when the Application is not an App.
     */
    private val appViewModel by lazy {
        (requireActivity().application as? App
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法"))
            .getAppViewModelProvider()[AppViewModel::class.java]
    }

    /**
     * Built on first showLoading call, without synchronization.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(requireContext())
    }

    override fun onViewInit() {
        // The constructor is looked up by its (LifecycleOwner, Context) signature through
        // reflection, so a missing constructor fails here with NoSuchMethodException.
        viewModel = CameraAlbumViewModel::class.java.getConstructor(
            LifecycleOwner::class.java,
            Context::class.java
        )
            .newInstance(this, requireContext())
        // Registers this fragment as the Event receiver before super.onViewInit, which builds the
        // pages through delegate and getPageAdapter.
        viewModel.init(this)
        super.onViewInit()
        hookBackPressed(true)
        // menuSwitchCamLy is only set in this branch, so the camera switch listener below is only
        // attached when hasCamNum() is true.
        if(viewModel.hasCamNum()){
            requireView().findViewById<Toolbar>(R.id.viewToolbar).inflateMenu(R.menu.menu_camera_num_album)
            val menuSwitchCam = requireView().findViewById<Toolbar>(R.id.viewToolbar).menu.findItem(R.id.menuSwitchCam)
            val actionView = menuSwitchCam.actionView

            if (actionView != null) {
                val titleSwitch = actionView.findViewById<TextView>(R.id.titleSwitch)
                this.titleSwitch = titleSwitch
                if (titleSwitch != null) {
                    titleSwitch.text = getString(R.string.text_file_front)
                }
                // 切换前后摄像头的点击区域在菜单项的自定义布局内
                this.menuSwitchCamLy = actionView.findViewById(R.id.menuSwitchCamLy)
            }
        } else {
            requireView().findViewById<Toolbar>(R.id.viewToolbar).inflateMenu(R.menu.menu_camera_album)
        }

        // eMMC title when the case has EMM and selectCardType is 0, TF title for any other card
        // type, plain memory-card title otherwise; selectView repeats this when selection ends.
        requireView().findViewById<TextView>(R.id.toolbarTitle).text = if (CaseManager.activeCase.hasEMM) {
            if (CameraAlbumActivity.selectCardType == 0) {
                resources.getString(R.string.title_text_emmc_card)
            } else {
                resources.getString(R.string.title_text_tf_card)
            }
        } else {
            resources.getString(R.string.title_text_memory_card)
        }

        requireView().findViewById<Toolbar>(R.id.viewActionToolbar)
            .inflateMenu(R.menu.menu_camera_album_action_bar)
        // Leaving selection also clears the tab's all-select flag and resets the first action item
        // label, so the next selection starts unselected.
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar).setNavigationOnClickListener {
            postSelectView(false)
            appViewModel.pageSelectMap.value!![currentPosition]?.isAllSelect = false
            requireView().findViewById<Toolbar>(R.id.viewActionToolbar).menu.getItem(0).title = resources.getString(R.string.all_select)
        }
        requireView().findViewById<Toolbar>(R.id.viewToolbar).setNavigationOnClickListener {
            destroy()
        }
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.menuCheckAll) {
                // Example: flag false gives callAllSelectedAction(true), label "cancel all" and
                // stored flag true; the next tap reverses each step. The tab's entry must exist
                // here.
                isSelectAll = appViewModel.pageSelectMap.value!![currentPosition]!!.isAllSelect
                callAllSelectedAction(!isSelectAll)
                it.title = if (isSelectAll) resources.getString(R.string.all_select) else resources.getString(R.string.to_cancel_all)
                isSelectAll = !isSelectAll
                appViewModel.pageSelectMap.value!![currentPosition]?.isAllSelect = isSelectAll
            }
            true
        }
        requireView().findViewById<ImageView>(R.id.btDelete).setOnClickListener {
            // A tab with no entry deletes as if not everything were selected.
            callDeleteAction(appViewModel.pageSelectMap.value!![currentPosition]?.isAllSelect ?:false)
        }
        requireView().findViewById<ImageView>(R.id.btDownload).setOnClickListener { callDownloadAction() }

        // Taps are accepted only while isSwitchCam is true. Each accepted tap dims and disables
        // the toolbar and blocks further switches for 5000 ms. It then flips the direction,
        // updates the label and notifies the page controller.
        menuSwitchCamLy?.setOnClickListener {
            if (isSwitchCam) {
                requireView().findViewById<Toolbar>(R.id.viewToolbar).run {
                    isEnabled = false
                    this.alpha = 0.5F
                }
                Handler().postDelayed({
                    // Uses view? because the fragment's view may be gone when the delayed block
                    // runs.
                    view?.findViewById<Toolbar>(R.id.viewToolbar)?.run {
                        isEnabled = true
                        this.alpha = 1F
                    }
                    isSwitchCam = true
                }, 5000)
                isRearDir = !isRearDir
                isSwitchCam = false
                println("sjakgfuaksfhgas ${isRearDir}")
                if (isRearDir) {
                    titleSwitch?.setText(getString(R.string.text_file_rerar))} else{
                    titleSwitch?.setText(getString(R.string.text_file_front))}



                pageFragmentController?.onActionChange(5)
            }
        }
        // Only menuSelectViewOn acts; returning true marks every item click as handled.
        requireView().findViewById<Toolbar>(R.id.viewToolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.menuSelectViewOn) {
                currentShowSelectView = true
                postSelectView(true)
            }
            true
        }
        // postValue delivers on the main thread later, so the UI follows the current tab's entry
        // after each post, not at the moment of the write.
        appViewModel.pageSelectMap.observe(viewLifecycleOwner, Observer {
            currentShowSelectView = it[currentPosition]?.showSelectView?:false
            selectView(it[currentPosition]?.showSelectView?:false)
        })
        initListener()
    }


    override fun getIsRearDir(): Boolean {
        return isRearDir
    }

    var isSwitchCam: Boolean = true

    private val mHandler = Handler(Looper.getMainLooper())
    private fun initListener() {
        // currentPosition is updated first, so the selection reset and label reset below apply to
        // the newly selected tab's entry.
        requireView().findViewById<TabLayout>(R.id.viewTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                prePosition = currentPosition
                currentPosition = tab?.position ?: 0
                if (prePosition != currentPosition) {
                    postSelectView(false)
                    appViewModel.pageSelectMap.value!![currentPosition]?.isAllSelect = false
                    requireView().findViewById<Toolbar>(R.id.viewActionToolbar).menu.getItem(0).title = resources.getString(R.string.all_select)
                    // After 600 ms the controller receives the current front/rear direction for
                    // the new tab.
                    mHandler.postDelayed({ pageFragmentController?.onSwitchShot(isRearDir) }, 600)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
    }

    private fun postSelectView(show: Boolean) {
        appViewModel.pageSelectMap.value!![currentPosition]?.showSelectView = show
        // Re-posts the same map object so observers run again even though only an entry changed.
        appViewModel.pageSelectMap.postValue(appViewModel.pageSelectMap.value)
    }

    override fun showSelectView(show: Boolean) {
        // Posts only when the requested state differs from what the observer last saw.
        if (currentShowSelectView != show)
            postSelectView(show)
    }

    override fun onDeleteComplete() {
        postSelectView(false)
    }

    override fun onShowLoading(work: Boolean) {
        println("jsagffujashfusaj onShowLoading ${work}")
        showLoading(work)
    }

    override fun onStartDownload(
        path: List<DownloadInfo>,
        pageId: Int,
        callback: RemoteAlbumPageDelegate.Callback
    ) {
        // Maps the page's title id to the type passed to MediaStorage.getMediaDirectory; for
        // example, R.string.cam_snap gives 22, and an unknown id gives -1.
        val type: Int = when (pageId) {
            R.string.cam_snap -> {
                 22
            }
            R.string.cam_emergency -> {
                 33
            }
            R.string.cam_parking -> {
                 44
            }
            R.string.cam_playback -> {
                 11
            }
            else -> {
                -1
            }
        }
        Log.d("123-->","下载Type:${type}")
        // On completion the dialog closes the selection UI directly through selectView(false),
        // without changing pageSelectMap.
        downloaderDialog = DownloaderDialog(requireActivity(), MediaStorage.getMediaDirectory(type)).apply {
            show(
                paths = path,
                event = viewModel.getDownloadEvent(callback, complete =  {selectView(false)})
            )
        }
    }

    override fun onRelease() {
        activity?.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released after super.onDestroy, and only if a download was ever started.
        downloaderDialog?.release()
    }

    private fun showLoading(work: Boolean) {
        if (work)
            // hide keeps the same dialog instance for the next show.
            loadingDialog.show()
        else
            loadingDialog.hide()
    }


    @SuppressLint("SetTextI18n")
    private fun itemSelectedChange(count: Int) {
        // Title reads "already selected" + count + "item", joined without separators.
        requireView().findViewById<TextView>(R.id.toolbarTitle).text =
            resources.getString(R.string.text_already_select) + count + resources.getString(R.string.text_item)
    }

    @SuppressLint("SetTextI18n")
    private fun selectView(on: Boolean) {
        // While selecting, the action toolbar and delete/download bar are shown and swiping
        // between tabs is turned off; leaving restores the card-type title.
        enableSelectionView(on)
        requireView().findViewById<Toolbar>(R.id.viewActionToolbar).visibility = if (on) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.viewDeleteDownload).visibility = if (on) View.VISIBLE else View.GONE
        requireView().findViewById<ViewPagerX>(R.id.viewPager).isUserInputEnabled = !on
        if (on) {
            itemSelectedChange(0)
        } else {
            requireView().findViewById<TextView>(R.id.toolbarTitle).text =
            if (CaseManager.activeCase.hasEMM) {
                if (CameraAlbumActivity.selectCardType == 0) {
                    resources.getString(R.string.title_text_emmc_card)
                } else {
                    resources.getString(R.string.title_text_tf_card)
                }
            } else {
                resources.getString(R.string.title_text_memory_card)
            }
        }
    }

    override fun onItemSelectedChange(selectedCount: Int) {
        // Base handling runs first, then the title shows the new count.
        super.onItemSelectedChange(selectedCount)
        itemSelectedChange(selectedCount)
    }

    override fun onBackPressed() {
        // Back first leaves selection mode; only when the action toolbar is hidden does it close
        // the album.
        if (requireView().findViewById<Toolbar>(R.id.viewActionToolbar).visibility == View.VISIBLE) postSelectView(false)
        else destroy()
    }

    private fun destroy() {
        // The page controller is told about the action first, then the view model is torn down.
        pageFragmentController?.onActionChange(4)
        viewModel.destroy()
    }

    override fun layout(): Int {
        return R.layout.frg_camera_album
    }
}
