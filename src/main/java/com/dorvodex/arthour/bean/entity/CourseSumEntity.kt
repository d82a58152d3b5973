/*
 * Adds a nullable CourseSum data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CourseSum

class CourseSumEntity : BaseEntity() {

    var data: CourseSum? = null
}
