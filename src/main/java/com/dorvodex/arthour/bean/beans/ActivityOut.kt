package com.dorvodex.arthour.bean.beans

/**
 * 首页活动弹窗；type 为 "app" 时 content 是书籍 id，为 "html" 时是网址
 */
data class ActivityOut(
    var id: String? = null,
    var name: String? = null,
    var type: String? = null,
    var content: String? = null,
    var button: String? = null,     //按钮文字
    var showImage: String? = null   //弹窗图片
)
