/*
 * An intro entry whose id, name, URL, image and creation time are non-null with defaults, so
 * readers need no null checks.
 */
package com.dorvodex.arthour.bean.beans

class IntroBean {

    var introId: Int = -1

    var introName: String = ""

    var introUrl: String = ""

    var introImg: String = ""

    var createTime: Long = 0
}
