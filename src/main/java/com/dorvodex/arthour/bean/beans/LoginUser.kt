package com.dorvodex.arthour.bean.beans

import com.google.gson.Gson

/**
 * 登录用户
 */
data class LoginUser(
    var id: String? = null,
    var phoneNumber: String? = null,
    var nickName: String? = null,
    var userPortrait: String? = null,
    var flower: Int? = null,        //鲜花数
    var grade: Int? = null,         //年级
    var schoolName: String? = null  //学校，非空时显示作业本
) {

    /**
     * The JSON is stored under "user" and parsed back with Gson.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
