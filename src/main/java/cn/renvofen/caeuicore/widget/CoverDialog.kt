/*
 * Base for non-cancelable dialogs whose content a subclass supplies through buildView. The first
 * show() builds the Dialog with a transparent decor background, and later calls reuse it.
 */
package cn.renvofen.caeuicore.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View

abstract class CoverDialog(protected val context: Context) {


    private lateinit var dialog: Dialog

    fun show() {
        if (!::dialog.isInitialized) {
            dialog = Dialog(context).apply {
                window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                setCancelable(false)
                setContentView(buildView(this))
            }
        }
        dialog.show()
    }

    /**
     * Must follow show(), which is what assigns dialog.
     */
    fun hide() {
        dialog.cancel()
    }

    abstract fun buildView(dialog: Dialog): View
}
