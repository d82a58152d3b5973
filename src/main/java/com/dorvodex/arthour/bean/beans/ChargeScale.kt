package com.dorvodex.arthour.bean.beans

/**
 * 充值档位，scaleType 形如 "coin_recharge_6"，value 为到账妙币
 */
data class ChargeScale(
    var scaleType: String? = null,
    var value: Int = 0
)
