package com.dorvodex.arthour.bean.beans

/**
 * 帮助中心问答；show 只在客户端使用（是否展开答案）
 */
data class HelpCenterList(
    var question: String? = null,
    var answer: String? = null,
    var show: Boolean = false
)
