package com.dorvodex.arthour.bean.beans

/**
 * 妙币账单
 */
data class BillList(
    var name: String? = null,       //System, BuyWord, BuyGoods, Recharge, RecommendReward, RecommendBuyReward
    var createDate: Long? = null,
    var modifyAmount: Int = 0,      //正数为收入
    var balance: Int = 0            //余额
)
