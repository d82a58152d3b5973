/*
 * Carries a book record like BookByType, but keyed by bookId and with an added bookOrder position.
 */
package com.dorvodex.arthour.bean.beans

/**
 * All fourteen properties are mutable and default to null, so an instance can be created empty and
 * filled in later, and equality compares every field.
 */
data class BookCommon(var bookId: String? = null, var grade:Int? = null, var bookOrder: Int? = null, var createDate: Long? = null, var bookName: String? = null,
                      var bookBigImage: String? = null, var bookSmallImage:String?= null, var brief:String? = null, var type:String? = null, var price: String? = null,
                      var groupBuyPrice: String? = null, var isGroupBuy: Boolean? = null, var browseCount: Int? = null, var buyCount: Int? = null)
