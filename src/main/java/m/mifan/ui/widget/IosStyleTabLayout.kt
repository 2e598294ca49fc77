/*
 * Horizontal segmented control built from equally weighted TextView tabs. Each tab has a white
 * GradientDrawable background whose outer corners are rounded only on the first and last tab.
 * setTitle appends tabs from string resource ids. A click maps the tab to its index and resource
 * id, then recolors every tab, giving selected colors to the matching one. After the children
 * draw, dispatchDraw strokes a rounded outline and vertical dividers over them. The color, radius
 * and stroke setters return this for chaining; the radius is read only when a background is
 * created.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class IosStyleTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * String resource ids in tab order. Selection assumes entry i belongs to child i.
     */
    private var title: IntArray? = null
    private var radius = 20f
    private var strokeColor = Color.BLUE

    private var strokeWidth = 5

    /**
     * Index 0 holds the unselected color and index 1 the selected one. Both stay 0, which is
     * transparent, until setColor is called; textColor works the same way.
     */
    private val color = IntArray(2)
    private val textColor = IntArray(2)
    private val paint = Paint()
    /**
     * Tabs declared in XML get backgrounds by position: first is left-rounded, last is
     * right-rounded and the rest are square. A single child counts as left.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val childCount = childCount
        for (i in 0 until childCount) {
            getChildAt(i).background = createItemBackground(
                if (i == 0) ITEM_LEFT else if (i == childCount - 1) ITEM_RIGHT else ITEM_MID
            )
        }
    }


    /**
     * Numbering starts at the current child count. With no children and three ids, positions 0, 1
     * and 2 get left, mid and right backgrounds.
     */
    fun setTitle(vararg title: Int) {
        // The ids are stored first because getItemView compares the position with the full title
        // size to find the rightmost tab.
        this.title = this.title?.plus(title) ?: title
        var i = childCount
        for (textResId in title) {
            val view = getItemView(i)
            view.setText(textResId)
            // A width of 0 with weight 1 splits the row equally among the tabs.
            val params = LayoutParams(0, LayoutParams.MATCH_PARENT)
            params.weight = 1f
            view.gravity = Gravity.CENTER
            view.setOnClickListener(this)
            addView(view, params)
            i++
        }
    }

    fun setColor(color: Int, selectedColor: Int): IosStyleTabLayout {
        this.color[0] = color
        this.color[1] = selectedColor
        return this
    }

    fun setTextColor(color: Int, selectedColor: Int): IosStyleTabLayout {
        textColor[0] = color
        textColor[1] = selectedColor
        return this
    }


    fun setCornerRadius(radius: Float): IosStyleTabLayout {
        this.radius = radius
        return this
    }


    /**
     * Left, right and bottom padding keep the children clear of the stroke. The outline starts at
     * y 0, so top padding is left as it is.
     */
    fun setStroke(width: Int, color: Int): IosStyleTabLayout {
        this.strokeColor = color
        this.strokeWidth = width
        paint.color = color
        paint.strokeWidth = width.toFloat()
        setPadding(width, paddingTop, width, width)
        return this
    }

    private fun getItemView(index: Int): TextView {
        val view = TextView(context)
        val background: Drawable = createItemBackground(
            if (index == 0) ITEM_LEFT else if (index == title!!.size - 1) ITEM_RIGHT else ITEM_MID
        )
        view.background = background
        return view
    }

    /**
     * Requires the first title.size children to be TextViews with GradientDrawable backgrounds, as
     * setTitle creates them.
     */
    private fun selectedItem(id: Int) {
        if (title == null) {
            return
        }
        val len: Int = title!!.size
        for (i in 0 until len) {
            val view = getChildAt(i) as TextView
            val selectTitle = title!![i]
            // Matching is by resource id, so tabs that share an id are highlighted together.
            val itemColor = if (id == selectTitle) color[1] else color[0]
            val itemTextColor = if (id == selectTitle) textColor[1] else textColor[0]
            view.setTextColor(itemTextColor)
            val gradientDrawable = view.background as GradientDrawable
            gradientDrawable.setColor(itemColor)
        }
    }

    /**
     * cornerRadii holds four x/y pairs clockwise from the top-left. Pairs 0-1 and 6-7 round the
     * left corners, and 2-5 round the right ones.
     */
    private fun createItemBackground(type: Int): GradientDrawable {
        val radii = FloatArray(8)
        val drawable = GradientDrawable()
        val color = Color.WHITE
        drawable.setColor(color)
        when (type) {
            ITEM_LEFT -> {
                radii[0] = radius
                radii[1] = radius
                radii[6] = radius
                radii[7] = radius
            }
            ITEM_MID -> {}
            ITEM_RIGHT -> {
                radii[2] = radius
                radii[3] = radius
                radii[4] = radius
                radii[5] = radius
            }
        }
        drawable.cornerRadii = radii
        return drawable
    }

    init {
        // LinearLayout does not draw itself by default. Clearing the flag turns on this view's own
        // draw pass.
        setWillNotDraw(false)
        paint.isAntiAlias = true
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        // Reserves padding for the default stroke width, the same way setStroke does.
        setPadding(strokeWidth, paddingTop, strokeWidth, strokeWidth)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * Drawing after super places the outline and dividers on top of the tab backgrounds.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        drawViewBackground(canvas)
    }

    private fun drawViewBackground(canvas: Canvas) {
        val left = strokeWidth.toFloat()
        val right = (width - strokeWidth).toFloat()
        val bottom = (height - strokeWidth).toFloat()
        canvas.drawRoundRect(left, 0f, right, bottom, radius, radius, paint)

        if (childCount >= 2) {
            val length = childCount - 1
            for (i in 0 until length) {
                val child = getChildAt(i)
                // Each divider is centered on the right edge of tab i, minus half the stroke.
                // Integer division shifts a stroke of 5 by 2.
                val x = (child.left + child.width).toFloat() - strokeWidth / 2
                val startY = 0f
                canvas.drawLine(x, startY, x, bottom, paint)
            }
        }
    }

    /**
     * Maps the clicked view to its child index and then to the stored id. A view that is not a
     * child is ignored.
     */
    override fun onClick(v: View) {
        if (title == null) {
            return
        }
        val index = getIndex(v)
        if (index == -1) {
            return
        }
        selectedItem(title!![index])
    }

    private fun getIndex(v: View): Int {
        var result = -1
        val cnt = childCount
        for (i in 0 until cnt) {
            if (getChildAt(i) === v) {
                result = i
                break
            }
        }
        return result
    }
}
