/*
 * Shows a bare ProgressBar in a dimmed, non-cancelable dialog that is built on the first show()
 * and reused afterwards.
 */
package cn.renvofen.caeuicore.widget

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.ProgressBar

class LoadingDialog(private val context: Context) {


    private lateinit var dialog: Dialog

    /**
     * Lets callers toggle it like a function: loading(true) shows it and loading(false) hides it.
     * Hiding needs an earlier show() to have built the dialog.
     */
    operator fun invoke(work: Boolean) {
        if (work) show() else hide()
    }

    fun show() {
        if (!::dialog.isInitialized) {
            dialog = Dialog(context).apply {
                window?.decorView?.setBackgroundDrawable(
                    ColorDrawable(context.applicationContext.resources.getColor(android.R.color.transparent))
                )
                window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setContentView(ProgressBar(context))
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                // Dismissing clears the dim flag the dialog added, along with the blur flag.
                setOnDismissListener {
                    window?.clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                                WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    )
                }
            }
            // Swallow the back key so the dialog cannot be dismissed
            dialog.setOnKeyListener { dialog, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the back key is consumed; every other key falls through to default
                    // handling.
                    true
                } else {
                    false
                }
            }
        }
        dialog.show()
    }

    fun hide() {
        dialog.cancel()
    }
}
