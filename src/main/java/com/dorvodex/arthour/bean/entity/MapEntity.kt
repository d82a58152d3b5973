/*
 * Adds a nullable read-only map of string keys to string values as data.
 */
package com.dorvodex.arthour.bean.entity

class MapEntity : BaseEntity() {
    var data: Map<String, String>? = null
}
