/*
 * Adds a nullable list of CourseProgress as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CourseProgress

class CourseProgressEntity : BaseEntity() {

    var data: ArrayList<CourseProgress>? = null
}
