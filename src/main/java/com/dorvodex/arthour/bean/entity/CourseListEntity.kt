/*
 * Adds a nullable CourseInBookOut data field, the same type IntroListEntity carries.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CourseInBookOut

class CourseListEntity : BaseEntity() {

    var data: CourseInBookOut? = null
}
