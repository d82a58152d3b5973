/*
 * Paints white over one corner of the view outside a quarter circle, so whatever lies beneath
 * appears to have a rounded corner. setState builds a view-sized rectangle, subtracts a circle of
 * radius width centred on the corner's opposite point, keeps the result in square and invalidates;
 * onDraw fills square only once stateSet is true. Sizes are read when setState runs, so it needs a
 * laid-out view.
 */
package com.dorvodex.arthour.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Description:这是一个显示圆角的视图
 */
class CornerFrame : View {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var square: Path? = null

    private val whitePaint: Paint by lazy {
        initWhitePaint()
    }

    private var shape: Path? = null

    fun setState(st: State) {
        // Rebuilt on every call from the current width and height; before layout these are 0 and
        // the rectangle is empty.
        square = initSquare()
        mState = st
        stateSet = true
        when (st) {
            State.TOP_LEFT -> {
                val p = Path()
                // Circle of radius width centred at (width, width): on a 20 x 20 view the point
                // (0, 0) stays filled while (10, 10), about 14 px from the centre, is cut away.
                p.addCircle(width * 1f, width * 1f, width.toFloat(), Path.Direction.CCW)
                square?.op(p, Path.Op.DIFFERENCE)
            }
            State.TOP_RIGHT -> {
                val p = Path()
                p.addCircle(0f, width * 1f, width * 1f, Path.Direction.CCW)
                square?.op(p, Path.Op.DIFFERENCE)
            }
            State.BOTTOM_LEFT -> {
                val p = Path()
                p.addCircle(width * 1f, 0f, width * 1f, Path.Direction.CCW)
                square?.op(p, Path.Op.DIFFERENCE)
            }
            State.BOTTOM_RIGHT -> {
                val p = Path()
                p.addCircle(0f, 0f, width * 1f, Path.Direction.CCW)
                square?.op(p, Path.Op.DIFFERENCE)
            }
        }
        invalidate()
    }

    private var stateSet = false

    enum class State {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT}

    private var mState:State = State.TOP_LEFT


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // square is assigned before stateSet becomes true, so the !! holds.
        if (stateSet && canvas != null) {
            canvas.drawPath(square!!, whitePaint)
        }
    }

    private fun initSquare(): Path {
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(width * 1f, 0f)
        path.lineTo(width * 1f, height * 1f)
        path.lineTo(0f, height * 1f)
        path.close()
        return path
    }

    private fun initWhitePaint(): Paint {
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        return paint
    }

}
