package com.dorvodex.arthour.bean.beans

/**
 * 消息中心的一条通知；type 为 "app" 时 content 是书籍 id，为 "html" 时是网址
 */
data class NoticeList(
    var id: String? = null,
    var name: String? = null,
    var brief: String? = null,
    var image: String? = null,
    var type: String? = null,
    var content: String? = null,
    var createDate: Long? = null
)
