/*
 * Adds a nullable list of BannerBean as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.BannerBean

class BannerEntity : BaseEntity() {

    var data: ArrayList<BannerBean>? = null
}
