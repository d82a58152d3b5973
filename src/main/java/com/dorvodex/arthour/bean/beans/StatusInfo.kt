package com.dorvodex.arthour.bean.beans

/**
 * succeed holds text, not a Boolean, so it is compared as a string such as "false".
 */
class StatusInfo {
    /**
     * succeed : false
     * errorCode : 100000
     * errorDesc : 用户和密码不能为空
     */

    val succeed: String? = null
    val errorCode: String? = null
    val errorDesc: String? = null
}
