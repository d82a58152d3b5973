/*
 * Data holder for one Chinese character's dictionary entry; toString returns its Gson JSON form,
 * with null fields omitted.
 */
package com.dorvodex.arthour.bean.beans

import com.google.gson.Gson

class BaiduHanziInfo {
    var name: String? = null
    var type: String? = null
    var pinyin: String? = null
    /**笔画数*/
    var stroke_count: Int? = null
    var radicals: String? = null
    var definition: String? = null
    var struct_type: String? = null
    var py: String? = null
    var sug_py: String? = null
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
