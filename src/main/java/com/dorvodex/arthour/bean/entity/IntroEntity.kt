/*
 * Adds a nullable list of IntroBean as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.IntroBean

class IntroEntity : BaseEntity() {

    var data: ArrayList<IntroBean>? = null

}
