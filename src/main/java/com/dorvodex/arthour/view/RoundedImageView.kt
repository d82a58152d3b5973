package com.dorvodex.arthour.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView whose content is clipped to rounded corners (8dp unless setCornerRadius is called).
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    private var radius = 8 * resources.displayMetrics.density
    private val path = Path()
    private val rect = RectF()

    /**
     * dimenId is a dimension resource, e.g. R.dimen.dp10.
     */
    fun setCornerRadius(dimenId: Int) {
        radius = resources.getDimension(dimenId)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (radius > 0f) {
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            path.reset()
            path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }
}
