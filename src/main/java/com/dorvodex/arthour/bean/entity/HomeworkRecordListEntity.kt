/*
 * Adds a nullable list of HomeworkRecord as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.HomeworkRecord

class HomeworkRecordListEntity : BaseEntity() {

    var data: ArrayList<HomeworkRecord>? = null
}
