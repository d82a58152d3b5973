/*
 * Pairs a Path with a duplicate-free, insertion-ordered set of MyPoint cells.
 */
package com.dorvodex.arthour.bean.beans

import android.graphics.Path

data class MyPathBean (
    var path: Path,
    var cells: LinkedHashSet<MyPoint>
)
