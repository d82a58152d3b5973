/*
 * Holds a group-buy code together with its payment info string.
 */
package com.dorvodex.arthour.bean.beans

class AliGroupBuyOrder {
    var groupBuyCode: String? = null
    var payInfo:String?=null


}
