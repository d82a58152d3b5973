/*
 * Mutable holder for a teacher's name, portrait and WeChat contact. All fields start null.
 */
package com.dorvodex.arthour.bean.beans

class ChargeTeacherInfo {
    var name // 名称
            : String? = null
    var portrait // 头像
            : String? = null
    var weixinCodeImage // 微信二维码封图
            : String? = null
    var weixinName // 微信
            : String? = null
}
