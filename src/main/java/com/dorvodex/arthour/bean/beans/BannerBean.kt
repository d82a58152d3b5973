package com.dorvodex.arthour.bean.beans

/**
 * 轮播图；showOrder is non-null because ADView sorts by subtracting it.
 */
data class BannerBean(
    var name: String? = null,
    var image: String? = null,
    var type: String? = null,       //"app" 或 "html"
    var content: String? = null,    //书籍 id 或网址
    var deviceType: String? = null, //"phone" 或 "pad"
    var showOrder: Int = 0
)
