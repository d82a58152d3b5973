package com.dorvodex.arthour.bean.beans

/**
 * 历史成绩（每周）
 */
data class StudyHistory(
    var yearWeek: String? = null,
    var sumScore: Double? = null
)
