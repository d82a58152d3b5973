/*
 * Plain holder for a customer id, display text and image path.
 */
package com.dorvodex.arthour.bean.beans

class QrBean {

    var customerId: Int = -1
    var showContent: String = ""
    var imgPath: String = ""
}
