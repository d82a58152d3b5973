/*
 * Parses a space-separated stroke string of M, Q, L and Z commands into StrokePathUnit entries
 * once, in init. buildPath then replays those units onto a fresh Path on each call. Each x goes
 * through ViewCalculator.correct with true and each y with false, together with the target width
 * and height.
 */
package com.dorvodex.arthour.bean.beans

import android.graphics.Path

import com.dorvodex.arthour.view.ViewCalculator

/**
 * String笔画转换 工具类
 */
class StrokePathBuilder(pathData: String) {

    var unitList: ArrayList<StrokePathUnit>? = null

    init {
        val list = ArrayList<StrokePathUnit>()
        val pathPieces = pathData.split(" ")
        var i = 0
        while (i < pathPieces.size) {
            val piece = pathPieces[i]
            when(piece) {
                "M" -> {
                    // M 103 770
                    list.add(
                        StrokePathUnit("M",
                            pathPieces[i + 1].toDouble().toInt(),
                            pathPieces[i + 2].toDouble().toInt()))
                    // Together with the i++ below, this skips the command and both operands: for
                    // "M 103 770 L ..." i moves from 0 to 3, onto "L".
                    i += 2
                }
                "Q" -> {
                    // Q 201 740 197 692
                    list.add(
                        StrokePathUnit("Q",
                            pathPieces[i + 1].toDouble().toInt(),
                            pathPieces[i + 2].toDouble().toInt(),
                            pathPieces[i + 3].toDouble().toInt(),
                            pathPieces[i + 4].toDouble().toInt()))
                    // Q consumes four operands, so i advances by five in total.
                    i += 4
                }
                "L" -> {
                    // L 107 755
                    list.add(
                        StrokePathUnit("L",
                            pathPieces[i + 1].toDouble().toInt(),
                            pathPieces[i + 2].toDouble().toInt()))
                    i += 2
                }
                "Z" -> {
                    // Z
                    break
                }
                else -> {

                }
            }
            i++
        }
        // Parsing stops at the first Z, so any later tokens are dropped, and unitList is non-null
        // after init.
        unitList = list
    }

    fun buildPath(width: Int, height: Int): Path {
        return if (unitList == null || unitList?.size == 0) {
            Path()
        } else {
            val path = Path()
            unitList?.forEach {
                when (it.type) {
                    "M" -> {
                        // The flag is true for the x coordinates and false for the y ones.
                        path.moveTo(ViewCalculator.correct(it.x1!!, true, width, height),
                            ViewCalculator.correct(it.y1!!, false, width, height))
                    }
                    "Q" -> {
                        // (x1, y1) is the control point and (x2, y2) the end point; Q units from
                        // init always carry all four values.
                        path.quadTo(ViewCalculator.correct(it.x1!!, true, width, height),
                            ViewCalculator.correct(it.y1!!, false, width, height),
                            ViewCalculator.correct(it.x2!!, true, width, height),
                            ViewCalculator.correct(it.y2!!, false, width, height))
                    }
                    "L" -> {
                        path.lineTo(ViewCalculator.correct(it.x1!!, true, width, height),
                            ViewCalculator.correct(it.y1!!, false, width, height))
                    }
                    "Z" -> {

                    }
                }
            }
            path
        }
    }
}
