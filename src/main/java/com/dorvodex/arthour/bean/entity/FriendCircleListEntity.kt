/*
 * Adds a nullable list of FriendCircleList as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.FriendCircleList

class FriendCircleListEntity : BaseEntity() {

    var data: ArrayList<FriendCircleList>? = null
}
