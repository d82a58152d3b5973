/*
 * Adds a nullable read-only List of ListData as data, unlike the ArrayList siblings.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.ListData

class PartEntity : BaseEntity() {
    var data: List<ListData>? = null
}
