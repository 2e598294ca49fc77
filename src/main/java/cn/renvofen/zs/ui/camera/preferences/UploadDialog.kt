/*
 * Shows a centered, title-less upload progress dialog whose bar and percent label are driven
 * through setProgress. Callers open it with showDialog and close it with hideDialog, and both
 * consult the isShow flag that onResume sets and onPause clears. show is overridden to add the
 * fragment with a state-loss commit. Progress that arrives before onCreateDialog has inflated the
 * views is retried once on the main looper.
 */
package cn.renvofen.zs.ui.camera.preferences

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import cn.renvofen.zs.R

class UploadDialog : DialogFragment() {

    private lateinit var contentView:View
    private var isShow = false
    private var mScreenDensity = 0f
    private var mScreenHeight = 0
    private var mScreenWidth = 0
    private lateinit var viewProgress:ProgressBar
    private lateinit var viewText:TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        contentView = View.inflate(requireContext(), R.layout.dialog_upload, null)

        // Must follow the inflate above, since it looks up the bar and label inside contentView;
        // setProgress checks viewProgress to learn whether this has run.
        initView()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        // Touches outside the dialog do not close it, but isCancelable set below still lets the
        // back key close it.
        dialog.setCanceledOnTouchOutside(false)
        val metrics = DisplayMetrics()
        val windowManager = requireActivity().windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        mScreenDensity = metrics.density
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels

        isCancelable = true

        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(android.R.color.transparent)))
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = window.attributes
            params.gravity = Gravity.CENTER
            // Integer division comes first: a 1080 px wide screen gives 1080 / 4 = 270, times 3 =
            // 810 px.
            params.width = (mScreenWidth / 4) * 3
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }

        return dialog
    }
    private fun initView(){
        viewProgress = contentView.findViewById(R.id.progressBar)
        viewText = contentView.findViewById(R.id.progressText)
        viewProgress.max=100
    }

    /**
     * Bound to the main looper, so the delayed retry touches the views on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    fun setProgress(num:Int){
        System.out.println("123->  setProgress=$num")
        if (::viewProgress.isInitialized){
            viewProgress.progress = num
            viewText.text = "$num%"
            System.out.println("123->  setProgress=$num  viewProgress1")
        }
        else{
            // Views are not created yet; retry once after a short delay
            mHandler.postDelayed({
                // If the views are still missing after 600 ms this value is dropped, with no
                // further retry.
                if (!::viewProgress.isInitialized) return@postDelayed
                viewProgress.progress = num
                viewText.text = "$num%"
                System.out.println("123->  setProgress=$num   viewProgress2")
            },600)
        }

    }

    fun showDialog(fragmentManager: FragmentManager) {
        try {
            if (!isShow) {
                show(fragmentManager, "TAG")
                // Set at once rather than waiting for onResume, so a second showDialog before the
                // dialog starts is skipped; if show throws, isShow stays false.
                isShow = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("123->","showDialog Exception $e")
        }
    }

    /**
     * This dismisses while isShow is true or the dialog is still added (onPause clears isShow
     * while it stays on screen), so a second call does nothing.
     */
    fun hideDialog() {
        if (isShow || isAdded) {
            dismissAllowingStateLoss()
            isShow = false
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun onResume() {
        super.onResume()
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        isShow = false
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft: FragmentTransaction = manager.beginTransaction()
        // commitAllowingStateLoss lets this run after the host has saved its state, where commit
        // would throw.
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

}
