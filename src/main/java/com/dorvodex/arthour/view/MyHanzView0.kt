/*
 * Shows one character's strokes on a white square with a dashed cross grid, animates writing them
 * one by one along their median lines, and scores the user's finger traces against those medians.
 * setData turns StrokeData into stroke and median paths sized to the current view, and samples
 * each median into an ordered list of grid cells. showWriting then chains one ValueAnimator per
 * stroke and advances cursor, which onDraw uses to choose what is drawn orange, gray or clipped.
 * Touches are recorded as paths plus the grid cells they cross, and report compares those cells
 * stroke by stroke with the sampled ones. One PathMeasure is shared by sampling and animation.
 */
package com.dorvodex.arthour.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.MyPathBean
import com.dorvodex.arthour.bean.beans.MyPoint
import com.dorvodex.arthour.bean.beans.StrokeData

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.floor

class MyHanzView0 : View {

    private var data: StrokeData? = null
    private lateinit var redPaint: Paint
    private lateinit var redStrokePaint: Paint
    private lateinit var grayPaint: Paint
    private lateinit var linePaint: Paint
    /**
     * Property initializers run before the constructor bodies, so initGrayPaint in initPaint
     * already sees this color; setData can replace it.
     */
    private var grayColor = ContextCompat.getColor(MyApplication.appContext, R.color.gray12)

    private val bgPaint: Paint by lazy {
        initBackGround()
    }


    private var squarePath: Path? = null
    /**
     * Second, untouched copy of the stroke outlines: anim cuts the current stroke out of later
     * entries of strokePathList, so drawSquare clips against these instead.
     */
    private var copyList: ArrayList<Path>? = null
    private val strokePathList: ArrayList<Path> by lazy {
        arrayListOf<Path>()
    }
    private val medianPathList: ArrayList<Path> by lazy {
        arrayListOf<Path>()
    }
    private val greenPaint: Paint by lazy {
        initGreenPaint()
    }
    /**
     * Dash length for the grid, fixed from width on first use with integer division, e.g. a 1050
     * px wide view gives 50.
     */
    private val lineLength by lazy {
        width / 21
    }

    /**
     * getPosTan needs an array for the tangent; the values written here are not read.
     */
    val ignoredTangent = floatArrayOf(0f, 0f)
    /**
     * Index of the stroke being animated; -1 means none, and after the last stroke ends it equals
     * the stroke count, so readers check the range.
     */
    var cursor: Int = 0
    private val myInterpolator: LinearInterpolator by lazy {
        LinearInterpolator()
    }
    private val measure: PathMeasure by lazy {
        PathMeasure()
    }

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initPaint()
    }

    private fun initPaint() {
        redPaint = initRedPaint()
        redStrokePaint = initRedFillPaint()
        grayPaint = initGrayPaint()
        linePaint = initLinePaint()
    }

    private fun initRedPaint() = Paint().apply {
        color = ContextCompat.getColor(MyApplication.appContext, R.color.orange2)
        strokeWidth = 120f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    private fun initRedFillPaint() = Paint().apply {
        color = ContextCompat.getColor(MyApplication.appContext, R.color.orange2)
        strokeWidth = 1f
        style = Paint.Style.FILL_AND_STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    private fun initLinePaint() = Paint().apply {
        color = ContextCompat.getColor(MyApplication.appContext, R.color.gray16)
        strokeWidth = 3f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private fun initGrayPaint() = Paint().apply {
        color = grayColor
        strokeWidth = 1f
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    internal fun initBackGround() = Paint().apply {
        color = Color.WHITE
        strokeWidth = 1f
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }

    private fun initSquarePath() = Path().apply {
        moveTo(0f, 0f)
        lineTo(width.toFloat(), 0f)
        lineTo(width.toFloat(), height.toFloat())
        lineTo(0f, height.toFloat())
        close()
    }

    internal fun initGreenPaint() = Paint().apply {
        color = ContextCompat.getColor(MyApplication.appContext, R.color.orange2)
        strokeWidth = 20f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            // Rebuilt on every draw because drawSquare cuts the current stroke out of it.
            squarePath = initSquarePath()
            if (data != null) {
                // The current stroke and its growing median are drawn first; the white square
                // drawn next has that stroke's outline cut out, so the 120 px median line only
                // shows inside the stroke shape.
                drawCurrentStroke(canvas)
                drawCurrentMedians(canvas)
            }
            drawSquare(canvas)
            drawHoriz(0, canvas, linePaint)
            drawHoriz(height / 2, canvas, linePaint)
            drawHoriz(height, canvas, linePaint)
            drawVertical(0, canvas, linePaint)
            drawVertical(width / 2, canvas, linePaint)
            drawVertical(width, canvas, linePaint)

            // Finished strokes below cursor go on top in orange and pending ones in gray, then the
            // user's traces over everything.
            if (data != null) {
                drawMedians(canvas)
                drawMyPath(canvas)
            }
        }
    }

    private fun drawHoriz(offSetY: Int, canvas: Canvas, p: Paint) {
        // Twelve dashes of lineLength with equal gaps between them, e.g. with lineLength 50 dash i
        // spans 100i to 100i+50.
        for (i in 0..11) {
            canvas.drawLine(
                (lineLength * 2 * i).toFloat(),
                offSetY.toFloat(),
                (lineLength * 2 * i + lineLength).toFloat(),
                offSetY.toFloat(),
                p
            )
        }
    }

    private fun drawVertical(offSetX: Int, canvas: Canvas, p: Paint) {
        for (i in 0..11) {
            canvas.drawLine(
                offSetX.toFloat(),
                (lineLength * 2 * i).toFloat(),
                offSetX.toFloat(),
                (lineLength * 2 * i + lineLength).toFloat(),
                p
            )
        }
    }

    private fun drawMyPath(canvas: Canvas) {
        pathList.forEach {
            canvas.drawPath(it.path, greenPaint)
        }
    }

    private fun drawCurrentStroke(canvas: Canvas) {
        // cursor is -1 before writing starts and equals the stroke count afterwards; both skip
        // this draw.
        if (cursor >= 0 && strokePathList.size > cursor) {
            val path = strokePathList[cursor]
            canvas.drawPath(path, grayPaint)
        }
    }

    private fun drawCurrentMedians(canvas: Canvas) {
        currentPath?.let {
            canvas.drawPath(it, redPaint)
        }
    }

    private fun drawSquare(canvas: Canvas) {
        if (copyList != null) {
            // Only the entry at cursor is cut out; with cursor -1 or past the end nothing matches
            // and the whole square is painted white.
            copyList!!.forEachIndexed { index, path ->
                if (index == cursor) {
                    squarePath?.op(path, Path.Op.DIFFERENCE)
                    return@forEachIndexed
                }
            }
        }

        canvas.drawPath(squarePath!!, bgPaint)
    }

    private var currentPath: Path? = null
    private fun drawMedians(canvas: Canvas) {
        // The stroke at cursor is skipped here because drawCurrentStroke and drawCurrentMedians
        // already drew it.
        strokePathList.forEachIndexed { index, path ->
            if (index < cursor) {
                canvas.drawPath(path, redStrokePaint)
            } else if (index > cursor) {
                canvas.drawPath(path, grayPaint)
            }
        }
    }

    @JvmOverloads
    fun setData(data: StrokeData, color: Int? = null) {
        // A running animation belongs to the old strokes: it is stopped without chaining on.
        animator?.removeAllListeners()
        animator?.cancel()
        // -1 keeps every stroke gray and unclipped until showWriting sets a real index.
        cursor = -1
        if (color != null) {
            grayColor = color
        }
        grayPaint = initGrayPaint()
        medianPathList.clear()
        strokePathList.clear()
        this.data = data
        val strokes = data.strokes
        val medians = data.medians
        strokes?.forEach {
            // Paths are built from the view's current width and height, so the view needs its size
            // before this call.
            strokePathList.add(it.buildPath(width, height))
        }
        copyList = arrayListOf<Path>().apply {
            strokes?.forEach {
                this.add(it.buildPath(width, height))
            }
        }
        medians?.forEach {
            medianPathList.add(it.buildPath(width, height))
        }
        // Must follow the median rebuild; the animator is already cancelled here, so the shared
        // PathMeasure is not in use.
        calculateBlockPosition()
        requestLayout()
        invalidate()
    }

    fun clear() {
        // Unlike clearDraw this also drops the data, which turns off stroke drawing and touch
        // recording.
        cursor = -1
        data = null
        strokePathList.clear()
        medianPathList.clear()
        currentPath = null
        invalidate()
    }

    fun clearDraw() {
        // Without its listeners the cancelled animation does not chain on to the next stroke.
        animator?.removeAllListeners()
        animator?.cancel()
        cursor = -1
        currentPath = null
        invalidate()
    }

    private val blockPositionList: ArrayList<ArrayList<MyPoint>> by lazy {
        arrayListOf()
    }

    private fun calculateBlockPosition() {
        blockPositionList.clear()
        medianPathList.forEach {
            measure.setPath(it, false)
            val length = measure.length
            val set = linkedSetOf<MyPoint>()

            // Samples start 10 px in and step 10 px up to the length, e.g. a 35 px median is read
            // at 10, 20 and 30; the linked set keeps each cell once, in order of first visit.
            var start = 0
            var y = start + 10
            while (y <= length) {
                val pos = floatArrayOf(0f, 0f)
                measure.getPosTan(y.toFloat(), pos, ignoredTangent)
                set.add(calculate(pos[0], pos[1]))
                start = y
                y = start + 10
            }
            val list = arrayListOf<MyPoint>()
            list.addAll(set)
            blockPositionList.add(list)
        }
    }

    private var animator: ValueAnimator? = null
    fun showWriting(startPos: Int) {
        this.cursor = startPos
        // startPos must be a valid index of medianPathList; from there the end listener chains
        // through the remaining strokes.
        anim(medianPathList[cursor])
    }

    private fun anim(path: Path) {
        measure.setPath(path, false)
        val length = measure.length
        // The animated integer rises to strokeFrameCount over strokeDuration at a linear pace.
        animator = ValueAnimator.ofInt(ViewConfig.strokeFrameCount)
            .apply {
                duration = ViewConfig.strokeDuration
                interpolator = myInterpolator
                addUpdateListener {
                    // Maps the frame value to a distance along the median, e.g. frame 10 of 30 on
                    // a 300 px median gives 100, and getSegment copies that first part into the
                    // reused currentPath.
                    val pos = (it.animatedValue as Int * length * 1f / ViewConfig.strokeFrameCount)
                    if (currentPath == null) {
                        currentPath = Path()
                    } else {
                        currentPath!!.reset()
                    }
                    measure.getSegment(0f, pos, currentPath, true)
                    // Later strokes get the current stroke's area subtracted on every frame, so
                    // their gray fill no longer covers it where they overlap.
                    for (i in strokePathList.indices) {
                        if (i > cursor) {
                            val p = strokePathList[i]
                            p.op(strokePathList[cursor], Path.Op.DIFFERENCE)
                        }
                    }
                    postInvalidate()
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // Advancing cursor marks the finished stroke as done for drawMedians; once
                        // it reaches the stroke count the chain stops and the listener fires.
                        cursor++
                        if (cursor < strokePathList.size) {
                            showWriting(cursor)
                        } else {
                            onAnimationEndListener?.onAnimationEnd()
                            postInvalidate()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
            }
        animator!!.start()
    }

    /**
     * Called after the last stroke of a showWriting chain finishes.
     */
    var onAnimationEndListener: OnAnimationEnd? = null

    interface OnAnimationEnd {
        fun onAnimationEnd()
    }

    private val pathList by lazy {
        arrayListOf<MyPathBean>()
    }
    /**
     * When false, touches are not consumed and no trace is recorded.
     */
    var mTouchFlag = true
    private val unitWidth by lazy {
        // Side of one grid cell, taken from width on first use; calculate divides by it.
        width / (ViewConfig.blockCount)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        // Returning true for the gesture keeps MOVE events coming after DOWN.
        if (data != null && mTouchFlag) {
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Extends the trace opened by the latest DOWN; cells is a linked set, so a
                    // cell crossed again keeps its first position.
                    val pathBean = pathList[pathList.size - 1]
                    pathBean.path.lineTo(event.x, event.y)
                    pathBean.cells.add(calculate(event.x, event.y))
                    invalidate()
                }

                MotionEvent.ACTION_DOWN -> {
                    // Each DOWN opens a new trace, so trace i is compared with median i in report.
                    drawListener?.onActionDown()
                    val path = Path()
                    path.moveTo(event.x, event.y)
                    val sets = linkedSetOf<MyPoint>()
                    sets.add(calculate(event.x, event.y))
                    val pathBean = MyPathBean(path, sets)
                    pathList.add(pathBean)
                }
            }
            return true
        }
        return false
    }

    private fun calculate(x: Float, y: Float): MyPoint {
        // Maps a coordinate to a 1-based cell, e.g. with unitWidth 50, x 120 gives floor(2.4)+1 =
        // 3; negative coordinates fall into cell 1.
        val xx = if (x < 0) 1 else {
            (floor((x / unitWidth).toDouble()) + 1).toInt()
        }
        val yy = if (y < 0) 1 else {
            (floor((y / unitWidth).toDouble()) + 1).toInt()
        }
        return MyPoint(xx, yy)
    }

    /**
     * Result of report: errorAt is the index of the first stroke under 50 percent, errorCount
     * marks a trace count that differs from the stroke count, and score is only set on success.
     */
    class Report(
        var success: Boolean = false,
        var errorAt: Int = 0,
        var score: Double = 0.0,
        var errorCount: Boolean = false
    )

    private val df = DecimalFormat("0.00", DecimalFormatSymbols(Locale.US))
    fun report(): Report {
        /**
         * Traces and medians are paired by index, so a missing or extra trace fails before any
         * comparison.
         */
        if (pathList.size != blockPositionList.size) {
            return Report(success = false, errorAt = 0, score = 0.0, errorCount = true)
        }
        var score = 0.0
        for (i in blockPositionList.indices) {
            // A stroke matching fewer than half of its sampled cells ends the check at that
            // stroke.
            val percent = myCompare(blockPositionList[i], pathList[i].cells) * 100
            if (percent < 50) {
                return Report(
                    success = false, errorAt = i, score = 0.0, errorCount = false
                )
            } else {
                score += percent
            }
        }
        /**
         * Each passing percent lies in 50..100, so the average maps linearly onto 0..100, e.g. an
         * average of 75.00 gives 75*2-100 = 50. The average is rounded to two decimals before
         * scaling.
         */
        val finalScore = df.format(score / blockPositionList.size).toDouble() * 2 - 100

        return Report(success = true, errorAt = 0, score = finalScore, errorCount = false)
    }


    /**
     * Removes the user's traces, so the next touch starts again at trace 0 for report.
     */
    fun clearMyPath() {
        pathList.clear()
        invalidate()
    }


    // Share of src blocks found in target in increasing order of position
    private fun myCompare(src: ArrayList<MyPoint>, target: LinkedHashSet<MyPoint>): Double {
        val srcSize = src.size
        var count = 0
        // lastMatch is the target index of the last match, so each later src cell must be found
        // further along the drawn order. An out-of-order stroke scores lower even if it covers the
        // same cells.
        var lastMatch = -1
        // E.g. src [A, B, C] against target [B, A, C]: A matches at index 1, B sits only at index
        // 0 and is skipped, C matches at 2, giving 2/3.
        src.forEach {
            val i = target.size - 1
            if (i >= 0) {
                for (index in 0..i) {
                    val cell = target.elementAt(index)
                    if (
                        if (lastMatch == -1) {
                            cell == it
                        } else {
                            cell == it && (index > lastMatch)
                        }
                    ) {
                        count++
                        lastMatch = index
                        break
                    }
                }
            }
        }
        // srcSize is the count of sampled median cells and count never exceeds it, so the share
        // lies in 0..1.
        return count * 1.0 / srcSize.toDouble()
    }

    interface OnUserStartDrawListener {
        fun onActionDown()
    }

    /**
     * Called at the start of each new trace, before it is recorded.
     */
    var drawListener: OnUserStartDrawListener? = null
}
