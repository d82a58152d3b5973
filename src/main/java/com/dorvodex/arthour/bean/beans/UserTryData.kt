/*
 * Pairs a user's trial package with the available trial package kinds.
 */
package com.dorvodex.arthour.bean.beans

class UserTryData {

    // 试用包信息
    var userTryLearning: UserTryLearning? = null

    // 试用包种类 List
    var scaleList: ArrayList<ScaleList>? = null

}
