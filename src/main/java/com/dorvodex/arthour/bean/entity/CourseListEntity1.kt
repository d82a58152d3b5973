package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.CourseList

class CourseListEntity1 : BaseEntity() {

    /**
     * Carries a list of CourseList, unlike CourseListEntity which holds one CourseInBookOut.
     */
    var data: ArrayList<CourseList>? = null
}
