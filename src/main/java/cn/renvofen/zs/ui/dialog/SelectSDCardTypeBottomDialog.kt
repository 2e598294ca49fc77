/*
 * Shows a full-width dialog pinned to the bottom of the screen with two storage-type choices and a
 * cancel entry, and passes the chosen type to one registered listener as an int code.
 * onCreateDialog inflates the layout, wires the buttons through initListener, and then sizes the
 * window from the display metrics. The isShow flag stops showDialog and hideDialog from adding or
 * dismissing the fragment twice. onResume and onPause keep that flag in step with whether the
 * dialog is on screen.
 */
package cn.renvofen.zs.ui.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cn.renvofen.zs.R
import m.mifan.ui.widget.PressTextView

class SelectSDCardTypeBottomDialog : DialogFragment() {

    private lateinit var cancelView : PressTextView
    private lateinit var viewEMMC : PressTextView
    private lateinit var viewTFCard : PressTextView


    private lateinit var contentView: View
    private var mScreenDensity = 0f
    private var mScreenHeight = 0
    private var mScreenWidth = 0
    private var isShow: Boolean = false

    private var mListener: OnTypeSelectListener? = null
    fun setOnTypeSelectListener(listener: OnTypeSelectListener) {
        this.mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // The layout must be inflated before initListener runs, because initListener looks up all
        // three buttons inside contentView.
        contentView = View.inflate(requireContext(), R.layout.dialog_select_card_type_bottom, null)
        initListener()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        // Taps outside the dialog do nothing, but the isCancelable flag set below still lets the
        // back key cancel it.
        dialog.setCanceledOnTouchOutside(false)
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        mScreenDensity = displayMetrics.density
        mScreenHeight = displayMetrics.heightPixels
        mScreenWidth = displayMetrics.widthPixels
        this.isCancelable = true
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            // The window background is transparent, so only the layout's own background is drawn.
            dialogWindow.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(android.R.color.transparent)
                )
            )
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val layoutParams = dialogWindow.attributes
            layoutParams.gravity = Gravity.BOTTOM
            // A width of the full screen pixel width, with height set to wrap content and gravity
            // at the bottom, makes the dialog a strip along the bottom edge.
            layoutParams.width = mScreenWidth
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = layoutParams
        }
        return dialog
    }

    private fun initListener() {
        cancelView = contentView.findViewById(R.id.viewCancel)
        viewEMMC = contentView.findViewById(R.id.viewEMMC)
        viewTFCard = contentView.findViewById(R.id.viewTFCard)
        cancelView.setOnClickListener { hideDialog() }
        viewEMMC.setOnClickListener {
            // If no listener was set, the choice is dropped, but the dialog still closes.
            mListener?.onSelected(TYPE_EMMC)
            hideDialog()
        }
        viewTFCard.setOnClickListener {
            mListener?.onSelected(TYPE_TFCARD)
            hideDialog()
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        try {
            // The flag keeps a second call from adding the same fragment again, and any exception
            // from the transaction is only logged.
            if (!isShow) {
                show(fragmentManager, "TAG")
                // The flag is set as soon as the transaction is committed, not when the dialog
                // actually appears.
                isShow = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("123->", "showDialog Exception $e")
        }
    }

    fun hideDialog() {
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    /**
     * Resuming marks the dialog as shown, and pausing clears the flag, so hideDialog does nothing
     * while the fragment is paused.
     */
    override fun onResume() {
        super.onResume()
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        isShow = false
    }

    /**
     * commitAllowingStateLoss lets this run after the host's state is saved, where a plain commit
     * would throw, but the added dialog may then be missing after a restore.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    interface OnTypeSelectListener {
        fun onSelected(type: Int)
    }

    companion object {
        /**
         * These are the codes passed to onSelected.
         */
        const val TYPE_EMMC = 1
        const val TYPE_TFCARD = 2
    }

}
