/*
 * Adds a nullable AliGroupBuyOrder data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.AliGroupBuyOrder

class AliGroupBuyOrderEntity : BaseEntity() {

    var data: AliGroupBuyOrder? = null
}
