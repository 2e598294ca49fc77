/*
 * Handles the screenshot-saved callback in the fragment by hiding the loadProgress bar and showing
 * a short toast with shot_image_save_local.
 */
package cn.renvofen.zs.ui.player

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import cn.renvofen.zs.R

/**
 * 截图保存回传。
 */
internal fun VideoPlayerParentFragment.onShotImageSaved() {
    // 隐藏加载进度并提示用户
    requireView().findViewById<ProgressBar>(R.id.loadProgress).visibility = View.GONE
    Toast.makeText(requireContext(), R.string.shot_image_save_local, Toast.LENGTH_SHORT).show()
}
