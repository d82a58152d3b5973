/*
 * Data class for one scale record, where value defaults to 0 and the other fields to null.
 */
package com.dorvodex.arthour.bean.beans

data class ScaleList(
    var id: String? = null,
    var createDate: Long? = null,
    var modifyDate: Long? = null,
    var scaleType: String? = null,
    var value: Int = 0,
    var remark: String? = null
)
