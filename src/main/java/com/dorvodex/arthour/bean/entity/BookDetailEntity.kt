/*
 * Adds a nullable BookDetailBean data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BookDetailBean

class BookDetailEntity : BaseEntity() {
    var data: BookDetailBean? = null
}
