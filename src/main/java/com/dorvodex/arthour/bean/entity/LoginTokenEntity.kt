/*
 * Adds a nullable LoginToken data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.LoginToken

class LoginTokenEntity : BaseEntity() {

    var data: LoginToken? = null
}
