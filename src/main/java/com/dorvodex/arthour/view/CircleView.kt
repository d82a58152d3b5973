/*
 * Draws a circular score gauge: two thin rings at the outer edge, a full-circle track inside them
 * and a progress arc over the track. onMeasure sets the radius, the centring margins and the ring
 * width wid, and setData turns a score into sweepAngle and asks for a redraw. onDraw places all
 * four arcs in the same centred square, each inset so its stroke lies just inside the previous
 * one.
 */
package com.dorvodex.arthour.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.util.ScreenUtils

class CircleView : View {
    private val TAG = "CircleView"
    private var sweepAngle: Float = 0f
    private var radius: Int = 0
    private var wid: Float = 10f
    private var lMargin: Int = 0
    private var tMargin: Int = 0

    private var mWidth: Int = 0
    private var mHeight: Int = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Lazy, like the other paints: the stroke width is taken from wid at first use, normally the
     * first onDraw after onMeasure.
     */
    private val grayPaint: Paint by lazy {
        initGrayPaint()
    }

    private val redPaint: Paint by lazy {
        initRedPaint()
    }

    private val dp10 by lazy {
        ScreenUtils.dp2px(MyApplication.appContext, 10f)
    }

    private val outColor by lazy {
        Color.parseColor("#FFE4B2")
    }
    private val outPaint: Paint by lazy {
        initOutPaint()
    }

    private val innerColor by lazy {
        Color.parseColor("#FFDC9F")
    }

    private val innerPaint by lazy {
        initInnerPaint()
    }

    private fun initGrayPaint(): Paint {
        val p = Paint()
        p.color = ContextCompat.getColor(MyApplication.appContext, R.color.white)
        p.strokeWidth = wid
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    private fun initRedPaint(): Paint {
        val p = Paint()
        p.color = ContextCompat.getColor(MyApplication.appContext, R.color.orange2)
        p.strokeWidth = wid
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The circle fits the shorter side and is centred along the longer one; the margin of the
        // other axis goes back to 0.
        if (mWidth <= mHeight) {
            radius = mWidth / 2
            tMargin = (mHeight - radius * 2) / 2
            lMargin = 0
        } else {
            radius = mHeight / 2
            lMargin = (mWidth - radius * 2) / 2
            tMargin = 0
        }
        // For a 120 x 120 view this gives radius 60 and wid 10; a 200 x 300 view gives radius 100,
        // tMargin 50 and wid about 16.67.
        wid = radius / 6f
    }

    private fun initOutPaint(): Paint {
        val p = Paint()
        p.color = outColor
        p.strokeWidth = wid / 2
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    private fun initInnerPaint(): Paint {
        val p = Paint()
        p.color = innerColor
        p.strokeWidth = wid / 2
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Outer ring: inset wid/4 with a wid/2 stroke, so its outer edge meets the square's edge;
        // with wid 10 it covers 0 to 5 px inward.
        canvas?.drawArc(
            lMargin+wid / 4,
            tMargin+wid / 4,
            mWidth - lMargin - wid / 4,
            mHeight - tMargin - wid / 4,
            0f,
            360f,
            false,
            outPaint
        )
        // Inset 3wid/4 with a wid/2 stroke, so it covers wid/2 to wid inward (5 to 10 px), right
        // inside the outer ring.
        canvas?.drawArc(
            lMargin + wid * 3 / 4,
            tMargin+wid * 3 / 4,
            mWidth - lMargin - wid * 3 / 4,
            mHeight - tMargin - wid * 3 / 4,
            0f,
            360f,
            false,
            innerPaint
        )

        // Track: inset 3wid/2 with a wid stroke, covering wid to 2wid inward (10 to 20 px).
        canvas?.drawArc(
            lMargin + wid * 3 / 2,
            tMargin + wid * 3 / 2,
            mWidth - lMargin - wid * 3 / 2,
            mHeight - tMargin - wid * 3 / 2,
            0f,
            360f,
            false,
            grayPaint
        )
        // Same oval as the track; starts at -90°, the top, and sweeps sweepAngle degrees.
        canvas?.drawArc(
            lMargin + wid * 3 / 2,
            tMargin + wid * 3 / 2,
            mWidth - lMargin - wid * 3 / 2,
            mHeight - tMargin - wid * 3 / 2,
            -90f,
            sweepAngle,
            false,
            redPaint
        )
    }

    /**
     * @description 设置数据
     */
    fun setData(score: Int) {
        animator?.cancel()
        // A score above 100 is ignored and the previous arc stays; a negative score gives a
        // positive, clockwise sweep.
        if (score > 100) {
            return
        }
        // Example: score 75 gives 0.75 × -360 = -270, three quarters of the ring drawn
        // anticlockwise from the top.
        sweepAngle = (score / 100f) * (-360)
        postInvalidate()
    }

    private var animator: ValueAnimator? = null

}
