/*
 * Holds a character's stroke and median builders; transfer2ViewData draws only the strokes, sized
 * to width and height, into HanzViewData.
 */
package com.dorvodex.arthour.bean.beans

import android.graphics.Path

import java.util.ArrayList

class StrokeData {

    var character: String? = null
    var code: Int? = null
    var id: Int? = null
    var medians: ArrayList<MedianPathBuilder>? = null
    var strokes: ArrayList<StrokePathBuilder>? = null

    /**
     * 为了方便绘图，将[strokes]的String类型转为[android.graphics.Path]
     */
    fun transfer2ViewData(w: Int, h: Int): HanzViewData {
        val list = ArrayList<Path>()
        // Null strokes give an empty list, and path order follows stroke order.
        strokes?.forEach {
            list.add(it.buildPath(w, h))
        }
        return HanzViewData(list, id, character, code)
    }
}
