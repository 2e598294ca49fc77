package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Check mark image: the checked state is the view's selected state, which its drawable's
 * selector shows.
 */
class SwitchImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun setChecked(checked: Boolean) {
        isSelected = checked
    }
}
