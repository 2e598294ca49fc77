/*
 * Shows one paged grid of media items for the album page picked by pageId, loading pages through
 * the delegate and receiving them in the Callback methods. currentPage, isRearDir and the lateinit
 * adapter are shared by the refresh, load-more, camera-switch and delete paths, and each reload
 * resets all three the same way. adapter exists only after onViewInit, so any call that touches it
 * before then throws. Delete, share and camera-switch requests arrive through onActionChange,
 * which the parent can reach once onResume has registered this fragment as the controller. An
 * empty-state panel is chosen per page in updatePageState.
 */
package cn.renvofen.caeuicore.album.page.fragment

import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.GlideApp
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.AlbumGridlayoutManager
import cn.renvofen.caeuicore.album.AlbumItemDecoration
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.PageFragmentController
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.adapter.AlbumPageAdapter
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.caeuicore.album.page.adapter.SelectionAdapter
import cn.renvofen.caeuicore.album.page.preview.AlbumPreviewFragment
import cn.renvofen.caeuicore.album.page.preview.VideoPlayerActivity
import cn.renvofen.caeuicore.base.ViewPagerFragment
import cn.renvofen.caeuicore.dp
import cn.renvofen.caeuicore.widget.LoadingDialog
import com.bumptech.glide.Glide
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File

/**
 * Action codes that onActionChange compares against.
 */
const val ACTION_DELETE = 1
const val ACTION_SHARE = 3

const val ACTION_STOP_HIDE = 4
const val ACTION_SWITCH_SHOT = 5

/**
 * Internal codes that updatePageState maps pageId onto to pick an empty-state branch.
 */
const val NO_FILE_IMAGE = 1212
const val NO_FILE_VIDEO = 1213
const val NO_FILE_Emergency = 1214
const val NO_FILE_Parking = 1215

open class AlbumPageFragment(
    private val delegate: AlbumPageDelegate,
    private val pageId: Int,
    protected val event: PageFragmentEvent
) : ViewPagerFragment(), PageFragmentController, AlbumPageDelegate.Callback,
    SelectionAdapter.Event<MediaItem> {

    override fun layout(): Int {
        return R.layout.frg_album_page
    }

    private var pageSize = 20
    /**
     * Page index passed to loadAlbum. Every full reload resets it to 0, and load-more increments
     * it before the request.
     */
    private var currentPage = 0
    protected lateinit var adapter: GroupAlbumAdapter<*>

    /**
     * Sent with every loadAlbum call. It is set by setRearDir, by onSwitchShot and by
     * ACTION_SWITCH_SHOT.
     */
    private var isRearDir = false

    // 切换页面时，保持之前选中时的编辑状态。
    private var currentSelectView = false

    /**
     * The flag is stored so that setUserVisibleHint can re-apply the same select mode when this
     * page becomes visible again.
     */
    override fun onSelectViewChange(on: Boolean) {
        adapter.setSelectView(on)
        currentSelectView = on
    }

    override fun onSelectedAll(yes: Boolean) {
        if (yes) {
            adapter.selectAll()
        } else {
            adapter.unSelectAll()
        }
    }

    override val selectedCount: Int
        get() = adapter.selectedItemCount()

    /**
     * The dialog is built on first use, so the fragment must be attached by then because
     * requireActivity throws otherwise. Its first use is show() in onViewInit.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) { LoadingDialog(requireActivity()) }

    fun setRearDir(rear: Boolean) {
        this.isRearDir = rear
    }

    /**
     * Only a real change does anything. Before onViewInit has run, the value is just stored and
     * the first load uses it. For example, if isRearDir is false and hasChange is true, the flag
     * becomes true and page 0 is reloaded.
     */
    override fun onSwitchShot(hasChange: Boolean) {
        if (isRearDir != hasChange) {
            isRearDir = hasChange
            if (isViewInitPending) return
            updatePageState(false)
            adapter.clean()
            currentPage = 0
            delegate.loadAlbum(pageId, 0, isRearDir, this)
        }
    }

    /**
     * 根据前后摄像头状态，重读相册
     */
    fun refreshAgainAlbum() {

        // This is the same reset as pull-to-refresh: hide the empty state, clear the items and
        // request page 0, with results arriving in onLoadAlbumCallback.
        updatePageState(false)
        adapter.clean()
        currentPage = 0
        delegate.loadAlbum(pageId, 0, isRearDir, this)
    }

    override fun markAllSelected(allSelected: Boolean) {
        // onDeleteResponse reads this flag to decide whether to reload the whole album after a
        // delete.
        isAllSelected = allSelected
    }

    var isAllSelected = false
    /**
     * Delete and share run only while this fragment is resumed. ACTION_SWITCH_SHOT flips isRearDir
     * even when paused, but it reloads only when resumed.
     */
    override fun onActionChange(action: Int) {
        when (action) {
            ACTION_DELETE -> if (hasResume) delete()
            ACTION_SHARE -> if (hasResume) onMediaShare()
            ACTION_SWITCH_SHOT -> {
                isRearDir = !isRearDir
                if (hasResume) {
                    updatePageState(false)
                    adapter.clean()
                    currentPage = 0
                    delegate.loadAlbum(pageId, 0, isRearDir, this)
                }
            }

            // Hides the loading overlay if it is showing, then pauses and tears down Glide
            // requests for the activity and clears Glide's memory cache.
            ACTION_STOP_HIDE -> {
                if (hasResume && requireView().findViewById<FrameLayout>(R.id.viewLoading).visibility == View.VISIBLE) {
                    requireView().findViewById<FrameLayout>(R.id.viewLoading)?.visibility = View.GONE
                }
                println("=============GlideApp   onStop  pageid=${pageId}")
                GlideApp.with(requireActivity()).pauseAllRequestsRecursive()
                GlideApp.with(requireActivity()).onDestroy()
                Glide.get(requireContext()).clearMemory()
            }
        }
    }

    /**
     * Chooses the delete path: true sends paths only, false also collects matching thumbnails.
     */
    var isRemote = true

    /**
     * Subclasses override this to supply another adapter. onViewInit calls it once.
     */
    protected open fun getAlbumPageAdapter(): GroupAlbumAdapter<*> {
        return AlbumPageAdapter(this)
    }

    /**
     * Stays true until onViewInit finishes. onSwitchShot checks it so it does not touch the
     * adapter too early.
     */
    var isViewInitPending = true

    var parentProvider: FragmentDataProvider? = null

    override fun onViewInit() {
        super.onViewInit()

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            // 下拉刷新时清空并重新加载首页，加载更多时追加下一页
            setPrimaryColors(
                resources.getColor(android.R.color.white),
                resources.getColor(R.color.playerBackgroundColor)
            )
            // Load-more is switched back on here because an empty load-more page turns it off.
            setOnRefreshListener {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(
                    true
                )
                updatePageState(false)
                adapter.clean()
                currentPage = 0
                delegate.loadAlbum(pageId, 0, isRearDir, this@AlbumPageFragment)
            }
            setOnLoadMoreListener {
                // Because of the pre-increment, the first load-more requests page 1. currentPage
                // keeps the incremented value even if that page comes back empty.
                delegate.loadAlbum(pageId, ++currentPage, isRearDir, this@AlbumPageFragment)
            }
            setEnableLoadMore(true)
            setRefreshHeader(MaterialHeader(context))
            setRefreshFooter(ClassicsFooter(context))
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        // The adapter must be assigned before the layout manager, which takes it as an argument.
        adapter = getAlbumPageAdapter()
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView).layoutManager =
            AlbumGridlayoutManager(requireContext(), adapter)
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
            .addItemDecoration(AlbumItemDecoration(requireView().findViewById<RecyclerView>(R.id.viewRecyclerView).dp(1)))
        loadingDialog.show()


        parentProvider = parentFragment as? FragmentDataProvider
        // A parent that does not implement FragmentDataProvider counts as front camera (false).
        val parentRearDir = parentProvider?.getIsRearDir() ?: false
        // 仅在与父页面的前后摄像头状态一致时加载
        if (isRearDir == parentRearDir) delegate.loadAlbum(pageId, currentPage, isRearDir, this)
        isViewInitPending = false
    }

    override fun onResume() {
        super.onResume()
        // hasResume gates the actions in onActionChange. Registering with event lets the parent
        // send actions to this page.
        hasResume = true
        event.onSetPageFragmentController(this)
        println("=============GlideApp   onResume  pageid=${pageId}")
    }

    override fun onPause() {
        super.onPause()
        hasResume = false
    }

    private var hasResume = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Restores the select mode recorded by onSelectViewChange.
        if (isVisibleToUser) delegate.showSelectView(currentSelectView)
    }

    /**
     * The delegate returns the list together with the page index that was requested.
     */
    override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {
        onLoadAlbumResponse(list, page)
    }

    override fun onDeleteCallback(path: List<String>, success: List<String>) {
        onDeleteResponse(path, success)
    }

    /**
     * 分享选中的媒体文件，类型由最后一个选中项决定
     */
    private fun onMediaShare() {
        val media = adapter.getSelectedItems()
        var isVideo = false
        val paths = media.map { isVideo = it.isMediaItemVideo; it.mediaItemPath }
        val mimeType = if (isVideo) "video/*" else "image/*"
        val builder = ShareCompat.IntentBuilder.from(requireActivity()).setType(mimeType)
        // Paths for which getUri returns null are left out of the share.
        paths.map { MediaIntentHelper.getUri(requireContext(), it) }
            .filterNotNull()
            .forEach { builder.addStream(it) }
        startActivity(builder.intent)
    }

    /**
     * 删除选中项；本地删除时同时删除同名缩略图
     */
    private fun delete() {
        val pathList = adapter.getSelectedItems().map { it.mediaItemPath }
        // Items with a null mediaItemUri are dropped, so uris can be shorter than pathList.
        var uris = adapter.getSelectedItems().map { it.mediaItemUri }.filterNotNull()


        if (isRemote) {
            delegate.delete(pathList, this)
        } else {
            // 1. 获取当前的 pathList uris
            val currentPathList = ArrayList(pathList)
            val currentUris = ArrayList(uris)

            // 2. 查找同名文件
            val thumbFiles = ArrayList<String>()
            val thumbUris = ArrayList<Uri>()

            pathList.forEach {
                // Builds the thumbnail name. For example, "/a/b/clip.mp4" becomes "clip.mp4", its
                // suffix is "mp4", and the result is "clip.jpg" inside the thumbnail directory.
                val imageName = it.split("/").last()
                val imageSuffix = imageName.split(".").last()
                val thumbImageName = imageName.replace(imageSuffix, "jpg")
                // 在缩略图目录中查找同名文件
                val  thumbImagePath = "${MediaStorage.getThumbFileDir().absolutePath }" +"/"+ "${thumbImageName}"
                // Only thumbnails that exist on disk are added for deletion.
                if(File(thumbImagePath).exists()) {
                    thumbFiles.add(thumbImagePath)
                    val thumbUri = MediaStorage.getFileUri(requireContext(),thumbImagePath) ?: Uri.parse("")
                    thumbUris.add(thumbUri)

                }


            }


            // 3. 合并到原来的路径
            currentPathList.addAll(thumbFiles)
            // Thumbnail paths and Uris are appended after the selected items' entries.
            currentUris.addAll(thumbUris)

            // 4. 删除，Android 11 及以上通过 Uri 删除
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) delegate.deleteByUri(
                requireActivity(),
                currentUris,
                currentPathList, this
            )
            else delegate.delete(currentPathList, this)
        }
    }

    /**
     * 删除返回处理：移除删除成功的项，全选删除后重新加载相册
     */
    protected fun onDeleteResponse(path: List<String>, success: List<String>) {

        // Only the paths reported as successful are removed. If that empties the grid, the empty
        // state is shown.
        if (success.isNotEmpty()) {
            adapter.removeItem(success)

            if (adapter.itemCount == 0) updatePageState(true)
        }
        // A delete made while everything was selected reloads the album from page 0, then clears
        // the flag.
        if(isAllSelected){
            refreshAgainAlbum()
            isAllSelected = false
        }

    }


    /**
     * Page 0 replaces the items and ends the refresh. Later pages append and end load-more. An
     * empty later page disables load-more until the next pull-to-refresh turns it back on.
     */
    private fun onLoadAlbumResponse(list: List<MediaItem>, page: Int) {
        loadingDialog.hide()
        if (page == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            adapter.setItems(list)
            if (list.isEmpty()) {
                updatePageState(true)
            }
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            if (list.isEmpty()) requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .setEnableLoadMore(false)
            adapter.addItems(list)
        }

    }

    override fun onItemSelectedChange(selectedCount: Int) {
        event.onItemSelectedChange(selectedCount)
    }

    /**
     * A video opens the player with its URL and time. An image opens a preview over the adapter's
     * full item list at the clicked position.
     */
    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClick(position, item)
        println("sdkjgfyjsagfb 11")
        if (item.isMediaItemVideo) VideoPlayerActivity.open(
            requireContext(),
            item.mediaItemUrl,
            item.mediaItemTime
        )
        else AlbumPreviewFragment(
            delegate,
            adapter.getItemList(),
            position,
            false,
            this
        ).show(childFragmentManager, "preview")
    }

    /**
     * pageId is a string resource id. It is mapped to a NO_FILE code, then the container, icon and
     * text are shown or hidden together. Any other pageId throws IllegalArgumentException.
     */
    private fun updatePageState(show: Boolean) {

        when (when (pageId) {
            R.string.cam_snap -> NO_FILE_IMAGE
            R.string.cam_playback -> NO_FILE_VIDEO
            R.string.cam_emergency -> NO_FILE_Emergency
            R.string.cam_parking -> NO_FILE_Parking

            else -> throw IllegalArgumentException()
        }) {
            NO_FILE_IMAGE -> {
                requireView().findViewById<LinearLayout>(R.id.linearStateView).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<ImageView>(R.id.viewNoImage).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pageStateTextView).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pageStateTextView).text =
                    resources.getString(R.string.text_no_image)
            }
            NO_FILE_VIDEO -> {
                requireView().findViewById<LinearLayout>(R.id.linearStateView).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<ImageView>(R.id.viewNoVideo).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pageStateTextView).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pageStateTextView).text =
                    resources.getString(R.string.text_no_video)
            }
            // Emergency and parking share the same icon, and only the text differs by pageId.
            NO_FILE_Emergency, NO_FILE_Parking -> {
                requireView().findViewById<LinearLayout>(R.id.linearStateView).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<ImageView>(R.id.viewNoEmergency).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pageStateTextView).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pageStateTextView).text =
                    resources.getString(
                        when (true) {
                            (pageId == R.string.cam_emergency) -> R.string.text_no_emergency
                            (pageId == R.string.cam_parking) -> R.string.text_no_parking
                            else -> throw IllegalArgumentException()
                        }
                    )
            }
        }
    }
}
