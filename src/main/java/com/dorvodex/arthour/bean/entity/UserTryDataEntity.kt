/*
 * Adds a nullable UserTryData data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.UserTryData

class UserTryDataEntity : BaseEntity() {

    var data: UserTryData? = null
}
