/*
 * Carries nullable login token fields, and toString renders the whole object as Gson JSON.
 */
package com.dorvodex.arthour.bean.beans

import com.google.gson.Gson

data class LoginToken (
    var mobileCode: String? = null,
    var token: String? = null,
    var random: String? = null,
    var loginType: String? = null
) {

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
