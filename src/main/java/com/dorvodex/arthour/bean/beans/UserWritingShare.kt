package com.dorvodex.arthour.bean.beans

/**
 * 打卡记录
 */
data class UserWritingShare(
    var createDate: Long? = null,
    var courseName: String? = null,
    var writingImages: ArrayList<String>? = null
)
