/*
 * Adds a nullable list of String values as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

class StrArrEntity : BaseEntity() {
    var data: ArrayList<String>? = null
}
