package com.dorvodex.arthour.bean.beans

/**
 * 分页信息
 */
data class PageInfo(
    var total: Int? = null
)
