/*
 * Startup data: the start image, recommend reward amounts, term info, word price, activity data
 * and charge-teacher info, all nullable.
 */
package com.dorvodex.arthour.bean.beans

class InitialData {

    var startImage: String? = null

    /*********** 初始数据 */
    var recommendBuyRewardAmount: String? = null
    var recommendRewardAmount: String? = null

    var termInfo: String? = null
    var wordPrice: Double? = null

    var activityOut: ActivityOut? = null
    var chargeTeacherInfo: ChargeTeacherInfo? = null
}
