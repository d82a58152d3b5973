package com.dorvodex.arthour.bean.beans

/**
 * 按年级推荐的书籍
 */
data class BookWithGradeOut(
    var bookId: String? = null,
    var bookBigImage: String? = null
)
