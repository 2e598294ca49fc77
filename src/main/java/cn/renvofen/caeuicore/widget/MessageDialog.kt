/*
 * Shows a white 18 sp line of text from a string resource id, set through the chainable
 * setMessage.
 */
package cn.renvofen.caeuicore.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

class MessageDialog(context: Context) : CoverDialog(context) {

    /**
     * -1 means no text. buildView runs only on the first show(), so later setMessage calls do not
     * change the text shown.
     */
    private var _message = -1

    override fun buildView(dialog: Dialog): View {
        return TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 18F
            if (_message != -1) setText(_message)
        }
    }

    fun setMessage(message: Int): MessageDialog {
        _message = message
        return this
    }
}
