/*
 * Adds a nullable CourseInBookOut data field, the same type CourseListEntity carries.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CourseInBookOut

class IntroListEntity : BaseEntity() {

    var data: CourseInBookOut? = null
}
