/*
 * Adds a nullable list of GroupingList as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.GroupingList

class GroupingListEntity : BaseEntity() {

    var data: ArrayList<GroupingList>? = null
}
