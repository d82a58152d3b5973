/*
 * Builds a wheel picker on top of LinearLayoutManager. onMeasure sizes the list from the first row
 * and pads the RecyclerView so the first and last rows can sit in the centre. Each layout pass and
 * scroll step then rescales the visible rows by their distance from the centre. The attached
 * LinearSnapHelper settles on a row, and onScrollStateChanged reports it. itemSize is set in
 * onMeasure, read by transformChildren, and stays 0 until a measure with rows has run.
 */
package com.dorvodex.arthour.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

/**
 * A picker: the list shows itemCount rows (the first row's size each), snaps a row to the centre
 * and reports it when scrolling stops. Rows away from the centre shrink by up to scale, and fade
 * too when isAlpha.
 */
class PickerLayoutManager(context: Context, private val recyclerView: RecyclerView, orientation: Int, reverseLayout: Boolean,
                          private val itemCount: Int, private val scale: Float, private val isAlpha: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

    private val snapHelper = LinearSnapHelper()
    private var listener: ((View?, Int) -> Unit)? = null
    private var itemSize = 0

    init {
        snapHelper.attachToRecyclerView(recyclerView)
    }

    fun setOnSelectedViewListener(listener: (View?, Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Auto-measure is off, so RecyclerView calls the onMeasure below instead of measuring the list
     * by laying out its children.
     */
    override fun isAutoMeasureEnabled(): Boolean = false

    override fun onMeasure(recycler: RecyclerView.Recycler, state: RecyclerView.State, widthSpec: Int, heightSpec: Int) {
        // With no rows, or a non-positive itemCount, there is nothing to size from: the default
        // measure runs and itemSize keeps its previous value.
        if (state.itemCount == 0 || itemCount <= 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec)
            return
        }
        val first = recycler.getViewForPosition(0)
        val vertical = orientation == VERTICAL
        val lp = first.layoutParams
        // The first row is measured against the list's own specs. Along the scroll axis canScroll
        // is true, so a wrap_content row gets an unbounded size there.
        first.measure(getChildMeasureSpec(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getMode(widthSpec), 0, lp.width, !vertical),
                getChildMeasureSpec(View.MeasureSpec.getSize(heightSpec), View.MeasureSpec.getMode(heightSpec), 0, lp.height, vertical))
        itemSize = if (vertical) first.measuredHeight else first.measuredWidth
        // The probe view goes back to the recycler, so layout can reuse it.
        recycler.recycleView(first)
        // Padding of half the remaining rows lets the first and last rows reach the centre.
        val pad = (itemCount - 1) / 2 * itemSize
        // Rows may draw inside the padding. For example, itemCount 5 and 40px rows give a pad of 2
        // × 40 = 80 and a list 200px long.
        recyclerView.clipToPadding = false
        if (vertical) {
            recyclerView.setPadding(0, pad, 0, pad)
            setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), itemSize * itemCount)
        } else {
            recyclerView.setPadding(pad, 0, pad, 0)
            setMeasuredDimension(itemSize * itemCount, View.MeasureSpec.getSize(heightSpec))
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        transformChildren()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        transformChildren()
        return scrolled
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        transformChildren()
        return scrolled
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // The snap view is the child nearest the centre; when there are no children nothing is
            // reported.
            val view = snapHelper.findSnapView(this) ?: return
            listener?.invoke(view, getPosition(view))
        }
    }

    private fun transformChildren() {
        // Skipped until onMeasure has set itemSize, which also keeps the division below from using
        // 0.
        if (itemSize <= 0) return
        val vertical = orientation == VERTICAL
        // The centre of the area inside the padding, in the same coordinates as the decorated
        // child edges.
        val centre = if (vertical) (paddingTop + height - paddingBottom) / 2f else (paddingLeft + width - paddingRight) / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val childCentre = if (vertical) (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f
            else (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
            // Shrinkage grows with distance and stops at one row away. With scale 0.3, a row half
            // a row off gets 1 - 0.3 × 0.5 = 0.85; a row a full row off or more stays at 0.7.
            val f = 1f - scale * min(1f, abs(childCentre - centre) / itemSize)
            child.scaleX = f
            child.scaleY = f
            if (isAlpha) child.alpha = f
        }
    }
}
