/*
 * Adds a nullable InitialData data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.InitialData

class InitialEntity : BaseEntity() {
    var data: InitialData? = null
}
