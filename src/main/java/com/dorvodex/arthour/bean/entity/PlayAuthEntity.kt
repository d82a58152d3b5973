/*
 * Adds a nullable PlayAuth data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.PlayAuth

class PlayAuthEntity : BaseEntity() {

    var data: PlayAuth? = null
}
