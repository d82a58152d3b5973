/*
 * Adds a nullable list of WordOrder as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.WordOrder

class WordOrderEntity : BaseEntity() {
    var data: ArrayList<WordOrder>? = null
}
