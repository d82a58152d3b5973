/*
 * Adds a nullable list of CollectedBook as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CollectedBook

class CollectedBookEntity : BaseEntity() {

    var data: ArrayList<CollectedBook>? = null
}
