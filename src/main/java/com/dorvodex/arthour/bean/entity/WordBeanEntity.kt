/*
 * Adds a nullable list of WordBean as data beside status and page.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.WordBean

class WordBeanEntity : BaseEntity(){
    var data : ArrayList<WordBean>? = null
}
