/*
 * Adds a nullable list of CourseList as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CourseList

class CourseListArrEntity : BaseEntity() {

    var data: ArrayList<CourseList>? = null
}
