/*
 * Text view that gives press feedback through its alpha alone, with no pressed drawable needed.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text button that dims while it is pressed.
 */
class PressTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Writes the view's alpha directly, so any alpha set elsewhere is replaced at the next
        // press or release.
        alpha = if (pressed) 0.5f else 1f
    }
}
