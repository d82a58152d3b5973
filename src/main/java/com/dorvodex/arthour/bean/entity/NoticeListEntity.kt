/*
 * Adds a nullable list of NoticeList as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.NoticeList

class NoticeListEntity : BaseEntity() {

    var data: ArrayList<NoticeList>? = null
}
