/*
 * Adds a nullable list of ChargeScale as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.ChargeScale

class ChargeScaleEntity : BaseEntity() {
    var data: ArrayList<ChargeScale>? = null
}
