package com.dorvodex.arthour.bean.beans

/**
 * 学习计划中的一天；dayOfWeek 0 为星期一，6 为星期日
 */
data class DaysPlan(
    val dayOfWeek: Int,
    val name: String,
    var checked: Boolean
)
