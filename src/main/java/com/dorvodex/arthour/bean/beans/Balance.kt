/*
 * Holds the account balance as an integer and whether a trade password has been set.
 */
package com.dorvodex.arthour.bean.beans

class Balance {
    /**余额*/
    var balance:Int=0
    /**是否设置了支付密码*/
    var isSetTradePassword: Boolean = false
}
