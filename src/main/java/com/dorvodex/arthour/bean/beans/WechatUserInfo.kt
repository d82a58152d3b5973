/*
 * Holds a WeChat user's profile fields and passes them between Android components as a Parcelable.
 * writeToParcel writes the nine fields, including the privilege list, and the Parcel constructor
 * reads them back in that same order. CREATOR lets the platform build instances from a Parcel.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

data class WechatUserInfo(
        //用户所在城市
        var city: String?,
        //用户所在国家
        var country: String?,
        //用户头像
        var headimgurl: String?,
        //用户昵称
        var nickname: String?,
        //用户的唯一标识
        var openid: String?,
        //用户特权信息，json数组类型，如wx用户为(chinaunicom)
        var privilege: ArrayList<String>?,
        //用户所在省份
        var province: String?,
        //用户的性别，值为1时是男性，值为2时是女性，值为0时是未知
        var sex: String?,
        //用户统一标识。针对一个微信开放平台帐号下的应用，同一用户的unionid是唯一的。
        var unionid: String?
) : Parcelable {
    /**
     * Field order here must match writeToParcel, and createStringArrayList pairs with
     * writeStringList for privilege, so a null list written comes back null.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.createStringArrayList(),
            source.readString(),
            source.readString(),
            source.readString()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(city)
        dest.writeString(country)
        dest.writeString(headimgurl)
        dest.writeString(nickname)
        dest.writeString(openid)
        dest.writeStringList(privilege)
        dest.writeString(province)
        dest.writeString(sex)
        dest.writeString(unionid)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WechatUserInfo> = object : Parcelable.Creator<WechatUserInfo> {
            override fun createFromParcel(source: Parcel): WechatUserInfo {
                return WechatUserInfo(source)
            }

            override fun newArray(size: Int): Array<WechatUserInfo?> {
                return arrayOfNulls(size)
            }
        }
    }


}
