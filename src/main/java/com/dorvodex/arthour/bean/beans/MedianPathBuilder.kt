/*
 * Parses a JSON array of [x, y] pairs into a StrokePathUnit list once, at construction, and later
 * renders that list as an android Path. The first pair becomes an "M" unit and every later pair an
 * "L" unit, so buildPath draws one open polyline through the points in array order. Malformed JSON
 * throws JSONException from the constructor.
 */
package com.dorvodex.arthour.bean.beans

import android.graphics.Path

import com.dorvodex.arthour.view.ViewCalculator

import org.json.JSONArray
import org.json.JSONException

class MedianPathBuilder @Throws(JSONException::class)
constructor(medianJson: String) {
    var unitList: ArrayList<StrokePathUnit>? = null

    init {
        val unitList = ArrayList<StrokePathUnit>()
        val medianArray = JSONArray(medianJson)
        for (i in 0 until medianArray.length()) {
            val pointStr = medianArray.get(i).toString()
            val pointArray = JSONArray(pointStr)
            // Values are parsed as Double and then truncated toward zero, so "12.7" becomes 12 and
            // "-3.9" becomes -3.
            val x = pointArray.get(0).toString().toDouble().toInt()
            val y = pointArray.get(1).toString().toDouble().toInt()
            val unit = StrokePathUnit(
                if (i == 0) "M" else "L", x, y
            )
            unitList.add(unit)
        }
        this.unitList = unitList
    }

    fun buildPath(strokePathWidth: Int, strokePathHeight: Int): Path {
        // An empty median array gives an empty Path rather than one with no moveTo.
        if (unitList == null || unitList!!.size == 0) {
            return Path()
        }
        val strokePath = Path()
        // Every coordinate passes through ViewCalculator.correct with the given width and height
        // before use; units of any other type are skipped.
        unitList?.forEach {
            if (it.type == "M") {
                // x1 is corrected with true and y1 with false.
                strokePath.moveTo(ViewCalculator.correct(it.x1!!, true, strokePathWidth, strokePathHeight),
                    ViewCalculator.correct(it.y1!!, false, strokePathWidth, strokePathHeight))
            } else if (it.type == "L") {
                strokePath.lineTo(ViewCalculator.correct(it.x1!!, true, strokePathWidth, strokePathHeight),
                    ViewCalculator.correct(it.y1!!, false, strokePathWidth, strokePathHeight))
            }
        }
        return strokePath
    }
}
