/*
 * Adds a nullable list of Homework as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.Homework

class HomeworkListEntity : BaseEntity() {

    var data: ArrayList<Homework>? = null

}
