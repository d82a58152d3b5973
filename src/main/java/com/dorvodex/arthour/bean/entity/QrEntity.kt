/*
 * Adds a nullable QrBean data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.QrBean

class QrEntity : BaseEntity() {

    var data: QrBean? = null
}
