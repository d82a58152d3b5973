/*
 * Holds partner data, defaulting to -1 for the id, empty info and 0 time.
 */
package com.dorvodex.arthour.bean.beans

class PartBean {
    var partnerId: Int = -1
    var partnerInfo: String = ""
    var createTime: Long = 0
}
