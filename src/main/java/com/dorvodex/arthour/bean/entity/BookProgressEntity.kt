/*
 * Adds a nullable list of BookProgress as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BookProgress

class BookProgressEntity : BaseEntity() {

    var data: ArrayList<BookProgress>? = null
}
