/*
 * Hides the fragment's loading bar and shows a short toast saying the shot was saved. It needs the
 * fragment's view to exist and must run on the main thread.
 */
package cn.renvofen.zs

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

internal fun HISIVideoPlayerFragment.showShotImageSavedNotice() {
    val loading: ProgressBar = view!!.findViewById(R.id.loadProgress)
    loading.visibility = View.GONE
    Toast.makeText(
        requireContext(),
        R.string.shot_image_save_local,
        Toast.LENGTH_SHORT
    ).show()
}
