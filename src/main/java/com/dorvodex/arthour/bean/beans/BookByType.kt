/*
 * Holds one book's listing details, with prices kept as strings and creation time as a nullable
 * Long.
 */
package com.dorvodex.arthour.bean.beans

/**
 * Every property defaults to null, so a no-argument constructor exists, and the data-class equals,
 * hashCode and copy cover all thirteen fields.
 */
data class BookByType(
    var id: String? = null,
    var createDate: Long? = null,
    var bookName: String? = null,
    var bookSmallImage: String? = null,
    var bookBigImage: String? = null,
    var brief:String? = null,
    var type:String? = null,
    var price: String? = null,
    var groupBuyPrice: String? = null,
    var isGroupBuy: Boolean? = null,
    var browseCount: Int? = null,
    var buyCount: Int? = null,
    var grades: Int? = null
)
