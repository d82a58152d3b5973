package com.dorvodex.arthour.bean.beans

/**
 * 学习效率档位；score 和 progress 由客户端计算后填入
 */
data class EfficiencyBean(
    var scaleType: String? = null,
    var value: Double = 0.0,        //目标值
    var remark: String? = null,
    var score: Int = 0,
    var progress: Int = 0           //百分比
)
