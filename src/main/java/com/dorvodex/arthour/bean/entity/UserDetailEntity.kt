/*
 * Adds a nullable UserDetail data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.UserDetail

class UserDetailEntity : BaseEntity() {

    var data: UserDetail? = null
}
