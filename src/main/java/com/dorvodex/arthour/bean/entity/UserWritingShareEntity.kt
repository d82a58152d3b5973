/*
 * Adds a nullable list of UserWritingShare as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.UserWritingShare

class UserWritingShareEntity : BaseEntity() {

    var data: ArrayList<UserWritingShare>? = null
}
