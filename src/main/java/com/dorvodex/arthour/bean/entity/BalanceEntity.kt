/*
 * Adds a nullable Balance data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.Balance

class BalanceEntity : BaseEntity() {

    var data: Balance? = null

}
