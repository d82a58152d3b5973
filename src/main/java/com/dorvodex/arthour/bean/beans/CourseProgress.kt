package com.dorvodex.arthour.bean.beans

/**
 * 课程进度
 */
data class CourseProgress(
    var id: String? = null,
    var courseId: String? = null,
    var isFinished: Boolean? = null
)
