/*
 * Adds a nullable HomePage data field to the inherited status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.HomePage

class HomePageEntity : BaseEntity() {

    var data: HomePage? = null
}
