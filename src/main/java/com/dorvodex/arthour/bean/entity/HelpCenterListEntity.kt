/*
 * Adds a nullable list of HelpCenterList as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.HelpCenterList

class HelpCenterListEntity : BaseEntity() {

    var data: ArrayList<HelpCenterList>? = null
}
