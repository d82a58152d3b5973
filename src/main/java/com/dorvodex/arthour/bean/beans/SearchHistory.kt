/*
 * Persistable LitePal record holding one search keyword.
 */
package com.dorvodex.arthour.bean.beans

import org.litepal.crud.DataSupport

class SearchHistory: DataSupport() {
    var keyWord:String? = null
}
