package com.dorvodex.arthour.bean.beans

/**
 * Counts default to zero, so an unset value reads as 0, never null.
 */
class UserEfficiency {

    // 制定了几分钟的学习计划
    var minutes: Int= 0

    // 累计学习天数
    var days: Int = 0

    // 制定了几次分享学习计划
    var share: Int = 0

    // 学习过全拼词次数
    var fullMark: Int = 0

    // 自由学习了多少词
    var optionalWord: Int = 0

    // 累计获得多少分
    var sumScore :Double= 0.0
}
