/*
 * Draws a square-grid cell: three horizontal and three vertical dashed lines (both edges and the
 * centre line on each axis), then fills each stroke path from HanzViewData over them. setData
 * creates both paints and stores data.strokes; onDraw returns early until the paints exist, draws
 * the grid, then the strokes if there are any. setData does not invalidate, so new strokes appear
 * on the next draw pass.
 */
package com.dorvodex.arthour.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.HanzViewData

import java.util.ArrayList

/**
 * 矩形宽度均分为21份
 */
class MyHanzView1 : View {
    private var linePaint: Paint? = null
    private var grayPaint: Paint? = null
    private var strokePathList: ArrayList<Path>? = null

    /**
     * @description:单元格
     */
    private val lineLength: Int by lazy {
        // Read from width once, at first use in onDraw, and kept after; width 210 gives 10 px, and
        // a width under 21 gives 0, so every dash has zero length.
        this.width / 21
    }

    private var paintColor = ContextCompat.getColor(MyApplication.appContext, R.color.grown)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setData(data: HanzViewData) {
        // 初始化画笔
        linePaint = initLinePaint()
        grayPaint = initGrayPaint()
        // 初始化数据
        strokePathList = data.strokes
    }

    fun setData(color: Int, data: HanzViewData) {
        // Assigned before the paints are rebuilt because initGrayPaint copies paintColor when it
        // creates the paint.
        paintColor = color
        // 初始化画笔
        linePaint = initLinePaint()
        grayPaint = initGrayPaint()
        // 初始化数据
        strokePathList = data.strokes
    }

    private fun initGrayPaint(): Paint {
        val p = Paint()
        p.color = paintColor
        p.strokeWidth = 1f
        p.style = Paint.Style.FILL_AND_STROKE
        p.isAntiAlias = true
        return p
    }

    private fun initLinePaint(): Paint {
        val p = Paint()
        p.color = ContextCompat.getColor(MyApplication.appContext, R.color.gray)
        p.strokeWidth = 1f
        p.style = Paint.Style.STROKE
        p.isAntiAlias = true
        return p
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Until setData has run the paints are null, so nothing, not even the grid, is drawn.
        if (null == canvas || linePaint == null || grayPaint == null) {
            return
        }
        // draw横线
        drawHoriz(0, canvas, linePaint!!)
        // Middle lines at height / 2 and width / 2 form the cross through the centre.
        drawHoriz(height / 2, canvas, linePaint!!)
        drawHoriz(height, canvas, linePaint!!)

        // draw竖线
        drawVertical(0, canvas, linePaint!!)
        drawVertical(width / 2, canvas, linePaint!!)
        drawVertical(width, canvas, linePaint!!)

        // draw填充部分
        if (strokePathList == null) {
            return
        }
        for (i in 0..strokePathList!!.size-1) {
            canvas.drawPath(strokePathList!![i], grayPaint!!)
        }

    }

    private fun drawHoriz(offSetY: Int, canvas: Canvas, p: Paint) {
        // Dashes start every 2 cells and are 1 cell long: with lineLength 10, segments run 0–10,
        // 20–30, and so on to 220–230.
        for (i in 0..11) {
            // 每段长为2个单元格，实线长度和虚线长度相同
            canvas.drawLine(
                (i * 2 * lineLength).toFloat(),
                offSetY.toFloat(),
                (i * 2 * lineLength + lineLength).toFloat(),
                offSetY.toFloat(),
                p
            )
        }
    }

    private fun drawVertical(offSetX: Int, canvas: Canvas, p: Paint) {
        // Same pattern down the y axis; the lengths still come from width through lineLength.
        for (i in 0..11) {
            canvas.drawLine(
                offSetX.toFloat(),
                (i * 2 * lineLength).toFloat(),
                offSetX.toFloat(),
                (i * 2 * lineLength + lineLength).toFloat(),
                p
            )

        }
    }
}
