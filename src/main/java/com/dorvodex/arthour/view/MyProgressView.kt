/*
 * Draws a horizontal progress bar as two round-capped lines through the vertical middle of the
 * view: a white track and a colored segment proportional to progress. setProgressAndColor stores
 * the value, recolors the lazily built foreground paint and invalidates, so onDraw repaints with
 * both. onMeasure sizes the view through measureDimension.
 */
package com.dorvodex.arthour.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

// 自定义进度条
class MyProgressView : View {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // 前端画笔
    private val fgPaint: Paint by lazy { initPaint() }

    // 初始化前端画笔
    internal fun initPaint(): Paint {
        val paint = Paint()
        paint.color = Color.GREEN
        paint.strokeWidth = 25f
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        return paint
    }

    // 背景画笔
    private val bgPaint: Paint by lazy { initBgPaint() }

    // 初始化背景画笔
    internal fun initBgPaint(): Paint {
        val paint = Paint()
        paint.color = Color.WHITE
        paint.strokeWidth = 25f
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        return paint
    }

    /**
     * Drawn as half-filled until setProgressAndColor is called.
     */
    private var progress = 50

    // 设置进度数值和颜色
    fun setProgressAndColor(progress: Int, color: Int) {
        // Capping at 100 keeps the colored segment from running past the track's right end.
        this.progress = if (progress>=100) 100 else progress
        fgPaint.color = color
        // Schedules onDraw so the new value and color appear.
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(
            measureDimension(suggestedMinimumWidth, widthMeasureSpec),
            measureDimension(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    /**
     * AT_MOST yields a fixed 100 px whatever the parent allows, EXACTLY takes the spec size, and
     * UNSPECIFIED takes the larger of the minimum and the spec size, e.g. a minimum of 0 with an
     * UNSPECIFIED spec of 40 gives 40.
     */
    private fun measureDimension(defaultWidth: Int, measureSpec: Int): Int {
        var result = defaultWidth

        val specMode = View.MeasureSpec.getMode(measureSpec)

        val specSize = View.MeasureSpec.getSize(measureSpec)

        when (specMode) {
            View.MeasureSpec.AT_MOST -> result = 100
            View.MeasureSpec.EXACTLY -> result = specSize
            View.MeasureSpec.UNSPECIFIED -> result = Math.max(result, specSize)
        }

        return result

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            // Both ends are inset by height/2, so the track spans width - height pixels, the same
            // span the progress fraction is applied to.
            it.drawLine(
                height / 2f,
                height / 2f,
                width - height / 2f,
                height / 2f,
                bgPaint
            )
            // At zero progress no segment is painted over the track.
            if (progress!=0){
                // With width 300, height 30 and progress 50, the bar ends at x = 15 + 270 * 50 /
                // 100 = 150.
                it.drawLine(
                    height / 2f,
                    height / 2f,
                    height / 2f + (width - height) * progress / 100f,
                    height / 2f,
                    fgPaint
                )
            }
        }
    }

    constructor(context: Context) : super(context)

}
