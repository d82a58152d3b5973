/*
 * Adds a nullable list of BookCommon as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BookCommon

class BookCommonListEntity : BaseEntity() {

    var data: ArrayList<BookCommon>? = null
}
