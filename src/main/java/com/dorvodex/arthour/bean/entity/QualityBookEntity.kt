/*
 * Adds a nullable list of QualityBookBean as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.QualityBookBean

class QualityBookEntity : BaseEntity() {

    var data: ArrayList<QualityBookBean>? = null
}
