package com.dorvodex.arthour.bean.beans

class StrokePathUnit {
    var type: String?
    var p1: Int? = null
    var p2: Int? = null
    var p3: Int? = null
    var p4: Int? = null

    /**
     * Only Q fills all four points; M and L leave p3 and p4 null.
     */
    constructor(type: String, p1: Int, p2: Int, p3: Int, p4: Int) {
        this.type = type
        this.p1 = p1
        this.p2 = p2
        this.p3 = p3
        this.p4 = p4
    }

    constructor(type: String, p1: Int, p2: Int) {
        this.type = type
        this.p1 = p1
        this.p2 = p2
    }
}
