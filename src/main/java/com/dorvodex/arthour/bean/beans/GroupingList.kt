/*
 * Holds one group-buy entry: the order ids, user ids, portraits and nicknames of order 1 and order
 * 2, the book, the creation and success times, payment way, price, original price, success and
 * refund flags, and the group-buy code.
 */
package com.dorvodex.arthour.bean.beans

class GroupingList {

    /*************  团购列表  */
    var groupBuyId: String? = null
    var orderId1: String? = null
    var order1UserId: String? = null
    var order1Portrait: String? = null
    var order1Nickname: String? = null
    var orderId2: String? = null
    var order2UserId: String? = null
    var order2Portrait: String? = null
    var order2Nickname: String? = null
    var bookId: String? = null
    var bookName: String? = null
    var bookImage: String? = null
    var createDate: Long? = null
    var successDate: Long? = null
    var payWay: String? = null
    var price: Double? = null
    var originalPrice: Double? = null
    var isSuccess: Boolean? = null
    var isRefund: Boolean? = null
    var groupBuyCode: String? = null
}
