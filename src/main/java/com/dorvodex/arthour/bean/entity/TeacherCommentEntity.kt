/*
 * Adds a nullable TeacherComment data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.TeacherComment

class TeacherCommentEntity : BaseEntity() {
    var data: TeacherComment? = null
}
