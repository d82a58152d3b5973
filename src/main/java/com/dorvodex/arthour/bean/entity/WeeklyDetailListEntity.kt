/*
 * Adds a nullable list of WeeklyDetail as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.WeeklyDetail

class WeeklyDetailListEntity : BaseEntity() {

    var data: ArrayList<WeeklyDetail>? = null
}
