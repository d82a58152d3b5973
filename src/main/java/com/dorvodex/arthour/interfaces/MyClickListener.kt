/*
 * Base click listener that lets subclasses detect rapid repeat clicks by comparing the current
 * time with the previous click's timestamp.
 */
package com.dorvodex.arthour.interfaces

import android.view.View

abstract class MyClickListener : View.OnClickListener {
    // 两次点击按钮之间的点击间隔不能少于500毫秒
    private val SPACE_TIME: Int = 500
    private var lastClickTime: Long = 0

    /**
     * Each read also stores the current time, so a read counts as a click; reads at 1000 and 1400
     * ms return true, and an exact 500 ms gap also counts.
     */
    val isDoubleClick: Boolean
        get() {
            val currentTime = System.currentTimeMillis()
            val isDoubleClick = currentTime - lastClickTime <= SPACE_TIME
            lastClickTime = currentTime
            return isDoubleClick
        }
}
