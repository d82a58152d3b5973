/*
 * Holds one record linking a user to a sub-user; createDate defaults to 0 and every text field
 * starts null.
 */
package com.dorvodex.arthour.bean.beans

class InvitedRegistered {
    var id : String? = null
    var createDate: Long = 0
    var dateString : String? = null
    var userId: String? = null
    var subUserId: String? = null
    var userPhone: String? = null
    var subUserName: String? = null
    var subUserPortrait: String? = null
    var subUserPhone: String? = null
    var bookName : String? = null
}
