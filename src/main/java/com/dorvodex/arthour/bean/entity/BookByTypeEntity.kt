/*
 * Adds a nullable list of BookByType as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BookByType

class BookByTypeEntity : BaseEntity() {

    var data: ArrayList<BookByType>? = null
}
