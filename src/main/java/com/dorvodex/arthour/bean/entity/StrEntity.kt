/*
 * Adds a single nullable String as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

class StrEntity : BaseEntity() {
    var data: String? = null
}
