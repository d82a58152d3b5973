/*
 * Adds a nullable list of BoughtBook as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BoughtBook

class BoughtBookEntity : BaseEntity() {

    var data: ArrayList<BoughtBook>? = null
}
