package com.dorvodex.arthour.view.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose smooth scroll lands inside the target item: the item is taken as
 * size equal slots, and slot index (from 0) is brought to the centre of the list.
 */
class MyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    private var size = 1
    private var index = 0

    fun setSize(size: Int) {
        this.size = if (size > 0) size else 1
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                val slot = index.coerceIn(0, size - 1)
                val target = viewStart + (viewEnd - viewStart) * (2 * slot + 1) / (2 * size)
                return (boxStart + boxEnd) / 2 - target
            }
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
