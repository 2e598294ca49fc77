/*
 * Receives onActivityResult in a Fragment and passes the request code, result code and data to a
 * callback set beforehand.
 */
package cn.renvofen.caeuicore.album

import android.content.Intent

import androidx.fragment.app.Fragment

/**
 * 通过 Fragment 获取 onActivityResult 结果的封装
 */
class ActivityResultFragment : Fragment() {

    companion object {
        const val NAME = "ActivityResultFragment_op"
        const val REQUEST_CODE = 18745
    }

    var callback: ((Int, Int, Intent?) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
        // Cleared after each delivery, so a later result needs a new callback.
        callback = null
    }
}
