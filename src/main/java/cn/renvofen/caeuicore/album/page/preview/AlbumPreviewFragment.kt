/*
 * Shows media items full-screen in a dialog, one per ViewPager2 page, with share or download,
 * delete, shot switching and a landscape full-screen mode. Deleting goes from a confirm dialog to
 * the delegate, which reports back through onDeleteCallback; that callback removes the page here
 * first and then forwards the result to the outer callback. Full-screen is driven by the
 * viewFullScreen selected state: toggling it requests a sensor orientation, and
 * onConfigurationChanged later swaps the portrait and landscape control sets through
 * setFullScreen. The items list is the same object the adapter reads, so pages can only be removed
 * or rebound when it is a MutableList.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import m.mifan.ui.widget.PressImageView

/**
 * items must be a MutableList for deletions and shot switches to update pages, selectedIndex is
 * the page shown first, hasCamNum decides whether the shot switch buttons appear, and callback
 * receives delete results after this fragment has updated its own list.
 */
open class AlbumPreviewFragment(
    private val delegate: AlbumPageDelegate,
    private val items: List<MediaItem>,
    private val selectedIndex: Int,
    private val hasCamNum: Boolean,
    private val callback: AlbumPageDelegate.Callback
) : DialogFragment(), AlbumPageDelegate.Callback, DialogInterface.OnKeyListener {

    /**
     * Set when the last item is deleted while in landscape, and consumed in onConfigurationChanged
     * so the dialog is dismissed only after the rotation back to portrait has been applied.
     */
    private var dismissPage = false
    /**
     * Records the path of each item whose page was removed after a delete result.
     */
    private val removePath = mutableListOf<String>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here so onKey can intercept the back key while the dialog is in landscape.
        dialog?.setOnKeyListener(this)
        return inflater.inflate(
            R.layout.frg_album_page_item_preview,
            container,
            false
        )
    }

    /**
     * When true the share button shows the share icon and shares; when false it shows the download
     * icon and calls onActionDownloadClick. Subclasses override both.
     */
    protected open val imageDownload = true

    protected open fun onActionDownloadClick() {}

    /**
     * Returns the local menu when imageDownload is true, otherwise the preview menu.
     */
    protected open fun getActionToolbarMenu(): Int {
        return if (imageDownload) R.menu.menu_album_page_item_local
        else R.menu.menu_album_page_item_preview
    }

    /**
     * Receives toolbar items other than share and delete.
     */
    protected open fun onActionToolbarMenuItemClick(menuItem: MenuItem) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.navigationBarColor = resources.getColor(android.R.color.black)

        requireView().findViewById<Toolbar>(R.id.viewToolbarView)
            .setOnMenuItemClickListener { menuItem: MenuItem ->
                when (menuItem.itemId) {
                    R.id.menuShare -> {
                        onMediaShare()
                    }
                    R.id.menuDelete -> {
                        deleteAction()
                    }
                    else -> {
                        onActionToolbarMenuItemClick(menuItem)
                    }
                }
                // Every toolbar click is reported as consumed, including those passed to
                // onActionToolbarMenuItemClick.
                true
            }

        requireView().findViewById<PressImageView>(R.id.viewSwitchShot).apply {
            visibility = if (hasCamNum) View.VISIBLE else View.GONE
        }
        requireView().findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener {
            // switchShot can change the current item's mediaItemPath, so the path is read before
            // and after the switch and the new one is looked up to find the page to rebind.
            val path = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].mediaItemPath
            items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].switchShot()
            val switchedPath = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].mediaItemPath
            // indexOfPath returns -1 for a read-only list, and then the page is not rebound.
            val indexSwitch = indexOfPath(switchedPath)
            if (indexSwitch != -1)
                requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter?.notifyItemChanged(indexSwitch)
            Log.d("123->", "viewSwitchShot path=$switchedPath   path1=$path")
        }
        requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand)
            .setOnClickListener {
                items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].switchShot()
                val indexSwitch = indexOfPath(items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].mediaItemPath)
                if (indexSwitch != -1)
                    requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter?.notifyItemChanged(indexSwitch)

            }
        requireView().findViewById<ImageView>(R.id.bt_back)
            .setOnClickListener {
                dismiss()
            }
        // 切换全屏幕
        requireView().findViewById<PressImageView>(R.id.viewFullScreen)
            .setOnClickListener {
                // The selected state is what decides the requested orientation: selected asks for
                // sensor landscape, unselected for sensor portrait. Controls are swapped later, in
                // onConfigurationChanged.
                requireView().findViewById<PressImageView>(R.id.viewFullScreen)
                    .isSelected = !requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected
                requireActivity().requestedOrientation =
                    if (requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        requireView().findViewById<PressImageView>(R.id.viewCloseLand)
            .setOnClickListener {
                // The landscape close button flips the same state, so pressing it in landscape
                // goes back to portrait.
                requireView().findViewById<PressImageView>(R.id.viewFullScreen)
                    .isSelected = !requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected
                requireActivity().requestedOrientation =
                    if (requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        // 删除
        requireView().findViewById<PressImageView>(R.id.viewDelete)
            .setOnClickListener {
                deleteAction()
            }
        requireView().findViewById<PressImageView>(R.id.viewDeleteLand)
            .setOnClickListener {
                deleteAction()
            }
        // 下载/分享
        requireView().findViewById<PressImageView>(R.id.viewShareDownload)
            .setOnClickListener {
                // With imageDownload true this shares the current item; otherwise it goes to the
                // download hook.
                if (imageDownload) {
                    onMediaShare()
                } else {
                    onActionDownloadClick()
                }
            }
        // Sets the icons before the first page is shown, so both buttons match imageDownload from
        // the start.
        refreshShareDownloadLandImage()
        requireView().findViewById<PressImageView>(R.id.viewShareDownloadLand)
            .setOnClickListener {
                if (imageDownload) {
                    onMediaShare()
                } else {
                    onActionDownloadClick()
                }
            }
        // 绑定数据

        requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter = PageItemPreviewAdapter(items)
        // Called after the adapter is attached so the page at selectedIndex exists; false jumps
        // there without a scroll animation.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(selectedIndex, false)

        // The transformer leaves pages untouched; it only re-applies the button icons on each
        // scroll.
        requireView().findViewById<ViewPager2>(R.id.viewPager2)
            .setPageTransformer { page, position ->
                refreshShareDownloadLandImage()
            }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The portrait and landscape buttons get the same icon.
     */
    protected fun refreshShareDownloadLandImage() {
        requireView().findViewById<PressImageView>(R.id.viewShareDownloadLand)
            .setImageResource(if (imageDownload) R.drawable.care_ui_share else R.drawable.care_ui_download)
        requireView().findViewById<PressImageView>(R.id.viewShareDownload)
            .setImageResource(if (imageDownload) R.drawable.care_ui_share else R.drawable.care_ui_download)
    }

    /**
     * The current page is read when OK is pressed, not when the dialog opens. Either delegate call
     * reports back through onDeleteCallback on this fragment.
     */
    private fun deleteAction() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val path = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].mediaItemPath
                val mediaItemUri = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem].mediaItemUri
                // On API 30+ with a content Uri, deletion goes through deleteByUri with the activity.
                // Otherwise it is path-only. Either way the result comes back through
                // onDeleteCallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mediaItemUri != null) {
                    delegate.deleteByUri(requireActivity(), listOf(mediaItemUri), listOf(path), this)
                    // Re-hides the navigation bar if the dialog is in landscape; hideNavigation
                    // does nothing in portrait.
                    hideNavigation()
                } else {
                    delegate.delete(listOf(path), this)
                    hideNavigation()
                }
            }.show()
    }

    /**
     * Only the first requested path is handled.
     */
    private fun onDeleteResponse(path: List<String>, success: List<String>) {
        path.firstOrNull()?.let { path ->
            val index = removeItem(path)
            // -1 means no match or a read-only list; in that case the adapter is not notified.
            if (index != -1) {
                removePath.add(path)
                requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter
                    ?.notifyItemRemoved(index)
            }
        }
        // Once the list is empty the dialog closes. In landscape it first flips the toggle,
        // requests portrait and sets dismissPage, so onConfigurationChanged dismisses after the
        // rotation; in portrait it dismisses at once.
        if (items.isEmpty()) {
            if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                dismissPage = true
                requireView().findViewById<PressImageView>(R.id.viewFullScreen)
                    .isSelected = !requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                dismiss()
            }
        }
    }

    /**
     * Removes the first item whose path matches and returns its former index. Returning right
     * after removeAt ends the iteration at once, so the list is not iterated any further after it
     * has changed. Example: for paths [a, b, c], removing b leaves [a, c] and returns 1.
     */
    private fun removeItem(path: String): Int {
        // A read-only list is never changed; the method returns -1.
        if (items is MutableList<MediaItem>) {
            items.forEachIndexed { index, item ->
                if (item.mediaItemPath == path) {
                    items.removeAt(index)
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Like removeItem but without removing anything; a read-only list also yields -1 here.
     */
    private fun indexOfPath(path: String): Int {
        if (items is MutableList<MediaItem>) {
            items.forEachIndexed { index, item ->
                if (item.mediaItemPath == path) {
                    return index
                }
            }
        }
        return -1
    }

    private fun onMediaShare() {
        if (items.isNotEmpty()) {
            requireView().findViewById<ViewPager2>(R.id.viewPager2)?.also {
                val media = items[it.currentItem]
                val uri = MediaIntentHelper.getUri(requireContext(), media.mediaItemPath)
                startActivityForResult(
                    ShareCompat.IntentBuilder.from(requireActivity())
                        .setType(
                            if (media.isMediaItemVideo) "video/*"
                            else "image/*"
                        )
                        .setStream(uri)
                        .intent, 1024
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1024 is the request code used by onMediaShare.
        if (requestCode == 1024) {
            hideNavigation()
        }
    }

    /**
     * Takes effect only in landscape, where immersive mode together with the hidden navigation
     * flag keeps the bottom bar hidden.
     */
    protected fun hideNavigation() {
        if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            // 隐藏导航栏
            dialog?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE  // 【使用】屏幕底部操作栏【底部向内】隐藏
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * The page is removed locally before the outer callback runs, so that callback already sees
     * the updated list.
     */
    override fun onDeleteCallback(path: List<String>, success: List<String>) {
        onDeleteResponse(path, success)
        callback.onDeleteCallback(path, success)
    }

    override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {

    }

    /**
     * In landscape, back is consumed and the dialog returns to portrait instead of closing.
     * Otherwise false is returned so the dialog handles the key as usual.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK
            && requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ) {
            requireView().findViewById<PressImageView>(R.id.viewFullScreen)
                .isSelected = !requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            true
        } else {
            false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The new orientation, not the toggle state, decides which control set is shown.
        val isFullScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        setFullScreen(isFullScreen)
        // Completes a dismissal that onDeleteResponse put off until the rotation had finished.
        if (dismissPage) {
            dismissPage = false
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the immersive flags on resume in landscape.
        if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            dialog?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE  // 【使用】屏幕底部操作栏【底部向内】隐藏
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN with a bitmask and toggles FLAG_LAYOUT_NO_LIMITS, then shows
     * one control set and hides the other.
     */
    private fun setFullScreen(full: Boolean) {
        if (full) {
            dialog?.window?.attributes?.flags =
                (dialog?.window?.attributes?.flags
                    ?: 0) or WindowManager.LayoutParams.FLAG_FULLSCREEN
            // Assigning the attributes back to the window is what applies the changed flags;
            // changing the flags field alone does not.
            dialog?.window?.attributes = dialog?.window?.attributes
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            dialog?.window?.decorView?.also {
                it.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_IMMERSIVE  // 【使用】屏幕底部操作栏【底部向内】隐藏
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }

        } else {
            dialog?.window?.attributes?.flags =
                (dialog?.window?.attributes?.flags
                    ?: 0) and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            dialog?.window?.attributes = dialog?.window?.attributes
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            dialog?.window?.decorView?.also {
                it.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

            }
        }
        requireView().findViewById<LinearLayout>(R.id.topBar)
            .isVisible = !full
        requireView().findViewById<Toolbar>(R.id.viewToolbarView)
            .isVisible = !full
        requireView().findViewById<PressImageView>(R.id.viewFullScreen)
            .isVisible = !full
        requireView().findViewById<PressImageView>(R.id.viewShareDownload)
            .isVisible = !full
        requireView().findViewById<PressImageView>(R.id.viewDelete).isVisible = !full
        requireView().findViewById<PressImageView>(R.id.viewCloseLand).isVisible = full
        requireView().findViewById<PressImageView>(R.id.viewDeleteLand).isVisible = full
        requireView().findViewById<PressImageView>(R.id.viewShareDownloadLand)
            .isVisible = full
        // When hasCamNum is false the switch buttons are left alone, so the portrait switch stays
        // hidden as set in onViewCreated.
        if (hasCamNum){
            requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand)
                .isVisible = full
            requireView().findViewById<PressImageView>(R.id.viewSwitchShot)
                .isVisible = !full
        }
    }

}
