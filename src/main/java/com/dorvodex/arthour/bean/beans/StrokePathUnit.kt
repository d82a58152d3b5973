package com.dorvodex.arthour.bean.beans

class StrokePathUnit {
    var type: String?
    var x1: Int? = null
    var y1: Int? = null
    var x2: Int? = null
    var y2: Int? = null

    /**
     * Only Q fills all four coordinates; M and L leave x2 and y2 null.
     */
    constructor(type: String, x1: Int, y1: Int, x2: Int, y2: Int) {
        this.type = type
        this.x1 = x1
        this.y1 = y1
        this.x2 = x2
        this.y2 = y2
    }

    constructor(type: String, x1: Int, y1: Int) {
        this.type = type
        this.x1 = x1
        this.y1 = y1
    }
}
