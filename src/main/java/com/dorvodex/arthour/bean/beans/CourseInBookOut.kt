/*
 * Pairs a background image with the list of courses in a book. Both start null.
 */
package com.dorvodex.arthour.bean.beans

import java.util.ArrayList

class CourseInBookOut {
    var backgroundImage                 //跳转背景封图
            : String? = null
    var courseInBookList: ArrayList<CourseList>? = null //课程中课程列表
}
