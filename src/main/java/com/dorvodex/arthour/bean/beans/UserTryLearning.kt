package com.dorvodex.arthour.bean.beans

/**
 * Each ID field is a single nullable String rather than a list.
 */
class UserTryLearning {

    // 使用包id
    var id: String? = null

    // 创建时间
    var createDate: Long? = null

    // 修改时间
    var modifyDate: Long? = null

    // 获得全拼词 Id
    var words: String? = null

    // 获得普通字 ID
    var normalBookCourseIds: String? = null

    // 获得特殊字 ID
    var specialBookCourseIds: String? = null
}
