/*
 * Adds a nullable list of StudyHistory as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.StudyHistory

class StudyHistoryEntity : BaseEntity() {

    var data: ArrayList<StudyHistory>? = null
}
