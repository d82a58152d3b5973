/*
 * Holds nullable status and page, settable only inside the class; toString gives Gson JSON of the
 * runtime object, subclass data included.
 */
package com.dorvodex.arthour.bean.entity

import com.google.gson.Gson
import com.dorvodex.arthour.bean.beans.PageInfo
import com.dorvodex.arthour.bean.beans.StatusInfo

open class BaseEntity {

    var status: StatusInfo? = null
        private set

    var page: PageInfo? = null
        private set

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
