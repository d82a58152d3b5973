/*
 * Adds a nullable list of BillList as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BillList

class BillListEntity : BaseEntity() {

    var data: ArrayList<BillList>? = null
}
