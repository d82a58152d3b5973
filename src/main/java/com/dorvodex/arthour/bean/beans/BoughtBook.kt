package com.dorvodex.arthour.bean.beans

/**
 * 已购书籍（订单）
 */
data class BoughtBook(
    var id: String? = null,         //订单号
    var bookId: String? = null,
    var bookName: String? = null,
    var bookImage: String? = null,
    var payWay: String? = null,
    var boughtPrice: Double? = null,
    var createDate: Long? = null,
    var validDate: Long? = null     //有效期至
)
