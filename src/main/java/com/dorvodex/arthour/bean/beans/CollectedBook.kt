package com.dorvodex.arthour.bean.beans

/**
 * 收藏的书籍；id 是收藏编号，取消收藏时使用
 */
data class CollectedBook(
    var id: String? = null,
    var bookId: String? = null,
    var bookName: String? = null,
    var bookImage: String? = null
)
