package com.dorvodex.arthour.bean.beans

/**
 * 学习天数
 */
data class CourseSum(
    var day: Int? = null
)
