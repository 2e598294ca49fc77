/*
 * Toolbar that inflates view_simple_toolbar into a FrameLayout, using the theme style that
 * simpleToolbarStyle points to. It then applies the title text, the title color (white by default)
 * and an optional action icon from XML attributes. Callers can later set navigation and action
 * click listeners and change the title. Each of these looks up its view by id on every call.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper

class SimpleToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.simpleToolbarStyle, typedValue, true)
        //先用 style 的 context 创建出 layoutInflater，在吧 layoutInflater + parent 传递给 inflate
        LayoutInflater.from(ContextThemeWrapper(context, typedValue.resourceId))
            .inflate(R.layout.view_simple_toolbar, this, true)
        // Read after inflation because the values go into the inflated views.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleToolbar, defStyleAttr, 0)
        // A missing title attribute gives null, which shows as empty text.
        findViewById<TextView>(R.id.viewTextTitle).text = typedArray.getString(R.styleable.SimpleToolbar_title)
        findViewById<TextView>(R.id.viewTextTitle).setTextColor(
            typedArray.getColor(
                R.styleable.SimpleToolbar_titleTextColor, Color.WHITE
            )
        )
        // The action icon stays hidden unless the attribute is present. Its presence alone makes
        // the icon visible.
        if (typedArray.hasValue(R.styleable.SimpleToolbar_actionIcon)) {
            findViewById<PressImageView>(R.id.viewAction1).run {
                visibility = View.VISIBLE
                findViewById<PressImageView>(R.id.viewAction1).setImageDrawable(
                    typedArray.getDrawable(
                        R.styleable.SimpleToolbar_actionIcon
                    )
                )
            }
        }
        typedArray.recycle()
    }

    fun setNavigationOnClickListener(listener: OnClickListener) {
        findViewById<PressImageView>(R.id.viewActionReturn).setOnClickListener(listener)
    }

    fun setAction1OnClickListener(listener: (View) -> Unit) {
        findViewById<PressImageView>(R.id.viewAction1).setOnClickListener {
            listener(it)
        }
    }

    /**
     * Lambda overload of the listener-based method. Either one replaces the return button's click
     * handler.
     */
    fun setNavigationOnClickListener(listener: (View) -> Unit) {
        findViewById<PressImageView>(R.id.viewActionReturn).setOnClickListener {
            listener(it)
        }
    }

    /**
     * Both title overloads write to the same TextView, so the last call wins.
     */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.viewTextTitle).text = title
    }

    fun setTitle(@StringRes title: Int) {
        findViewById<TextView>(R.id.viewTextTitle).setText(title)
    }
}
