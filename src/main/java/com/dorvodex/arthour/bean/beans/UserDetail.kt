package com.dorvodex.arthour.bean.beans

/**
 * 用户详情
 */
class UserDetail {

    // 电话号码
    var phoneNumber: String? = null

    // 昵称
    var nickName: String? = null

    // 头像
    var userPortrait: String? = null

    // 年级
    var grade: Int? = null

    // 性别
    var gender: String? = null

    // 出生日期
    var birthday: String? = null

    // 城市
    var city: String? = null

    // 鲜花总数
    var flower: Int? = null

    // 金币总数
    var coin: Int? = null

    // 是否设置支付密码
    var isSetTradePassword: Boolean? = null

    // 是否绑定微信
    var isBindingWeixin: Boolean? = null

    // 已掌握词汇
    var sumWord: Double? = null

    // 学习天数
    var sumLearnDay: Double? = null

    // 是否拼团过
    var isGroupBuying: Boolean? = null

    // 学习效率
    var userEfficiency: UserEfficiency? = null

    // 学习效率曲线图数据
    var efficiencyScaleList: ArrayList<EfficiencyBean>? = null

    // 最近一周的学习积分总和
    var lastWeekScore: Double? = null

    // 作业数量
    var workCount: Int? = 0

    // 学生班级名称
    var studentClass: String? = null
}
