/*
 * Adds a nullable list of InvitedRegistered as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.InvitedRegistered

class InvitedRegisteredEntity : BaseEntity() {

    var data: ArrayList<InvitedRegistered>? = null
}
