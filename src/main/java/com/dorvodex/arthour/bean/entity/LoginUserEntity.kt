/*
 * Adds a nullable LoginUser data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.LoginUser

class LoginUserEntity : BaseEntity() {

    var data: LoginUser? = null
}
