/*
 * Adds a nullable UpdateBean data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.UpdateBean

class UpdateEntity : BaseEntity() {

    var data: UpdateBean? = null
}
