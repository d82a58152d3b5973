/*
 * Holds a bought word. hanzData sits in the class body, so the data-class equals and copy leave it
 * out.
 */
package com.dorvodex.arthour.bean.beans

/**
 * 已购买的字；hanzData 由客户端从笔画数据库生成，Gson 不读写
 */
data class WordOrder(
    var id: String? = null,
    var wordName: String? = null,
    var boughtPrice: Double? = null,
    var createDate: Long? = null,
    var validDate: Long? = null
) {
    @Transient
    var hanzData: HanzViewData? = null
}
