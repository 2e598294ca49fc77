/*
 * Custom view that draws a circular progress ring. A full circle in the base stroke color sits
 * under an arc in the progress color, which starts at the top and sweeps clockwise by progress
 * over max. Stroke width and both colors are read once from XML attributes in init. Setting
 * progress or max triggers a redraw.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 圆形进度条
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()
    //扇形角度
    private var sweepAngle: Float = 0f
    /**
     * A value above max is ignored and the old progress stays. The sweep is progress / max * 360,
     * so 25 of 100 gives 90 degrees.
     */
    var progress = 0
        set(progress) {
            if (progress > max) {
                return
            }
            field = progress
            sweepAngle = progress / max.toFloat() * 360
            invalidate()
        }
    //边线宽度
    private var strokeWidth = 0f
    private var strokeColor = 0
    private var strokeProgressColor = 0
    /**
     * Half the stroke width. The stroke is centered on its path, so insetting circle and arc by
     * this much keeps the whole stroke inside the view.
     */
    private var strokeHalf = 0f
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //重绘
        drawView(canvas)
    }

    /**
     * Changing max does not recompute sweepAngle. The arc keeps its old angle until progress is
     * set again.
     */
    var max: Int = 0
        set(max) {
            field = max
            invalidate()
        }

    //画图
    private fun drawView(canvas: Canvas) {
        // Width is used for both center coordinates, so the circle fits a square view; width 100
        // with stroke 10 gives radius 45.
        val center = width / 2f
        //画底层
        paint.color = strokeColor
        //画底圈
        canvas.drawCircle(center, center, center - strokeHalf, paint)
        paint.color = strokeProgressColor
        //始终从上开始旋转
        canvas.drawArc(
            strokeHalf,
            strokeHalf,
            width - strokeHalf,
            height - strokeHalf,
            -90f,
            sweepAngle,
            false,
            paint
        )
    }

    init {
        //抗锯齿
        paint.isAntiAlias = true
        val array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0)
        strokeWidth = array.getDimension(R.styleable.CircleProgressView_strokeWidth, strokeWidth)
        strokeColor = array.getColor(R.styleable.CircleProgressView_strokeColor, strokeColor)
        strokeProgressColor = array.getColor(R.styleable.CircleProgressView_strokeProgressColor, strokeProgressColor)
        array.recycle()
        strokeHalf = strokeWidth / 2
        paint.strokeWidth = strokeWidth
        paint.style = Paint.Style.STROKE
        // Assigned through the setter at the end of init, giving a default range of 0 to 100.
        max = 100
    }
}
