/*
 * Adds a nullable list of WordProgress as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.WordProgress

class WordProgressEntity : BaseEntity() {
    var data: ArrayList<WordProgress>? = null
}
