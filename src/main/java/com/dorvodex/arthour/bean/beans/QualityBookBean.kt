/*
 * Mutable holder for one book's fields, where every property is nullable and starts null.
 */
package com.dorvodex.arthour.bean.beans

class QualityBookBean {
    /**
     * qualityId : 201709081642027948181538604
     * bookId : 0e6b414e6c5944199c1e995094ba4f93
     * bookName : 专注力
     * isGroupBuy : false
     * price : 5.0
     * groupBuyPrice : 0.0
     * brief : 本书的主题就是"专注"，书中列举了生活中许多让我们感受自由的事例，这些事例都可以通过练习获得相关能力，系统的练习指南。专注力练习的最终目标就是让人们学会遵循自己内心的真实情感，创造出一种充满自由意志的体验。
     * bookOrder : 3
     * type : 瑜伽引导
     * browseCount : 84
     */

    var qualityId: String? = null
    var bookId: String? = null
    var bookName: String? = null
    var bookSmallImage: String? = null
    var bookBigImage: String? = null
    /**
     * Kotlin exposes this on the JVM as isGroupBuy() and setGroupBuy(), not getIsGroupBuy().
     */
    var isGroupBuy: Boolean? = null
    /**
     * Both prices are nullable Doubles, so readers must handle null apart from 0.0.
     */
    var price: Double? = null
    var groupBuyPrice: Double? = null
    var brief: String? = null
    var bookOrder: Int? = null
    var type: String? = null
    var browseCount: Int? = null
}
