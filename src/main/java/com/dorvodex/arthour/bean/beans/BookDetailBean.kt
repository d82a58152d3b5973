/*
 * Holds one course's detail fields as nullable properties and makes the object Parcelable, so
 * Android can pass it between components. writeToParcel writes every property in declaration
 * order. The Parcel constructor reads them back in that same order. CREATOR is the entry point the
 * platform uses to rebuild the object.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

data class BookDetailBean(
    var id: String? = null,//课程id
    var isDel: Boolean? = null,
    var bookName: String? = null,//课程名称
    var bookImage: String? = null,//课程封图
    var brief: String? = null,//课程介绍
    var type: String? = null,//类型
    var price: String? = null,//原价
    var groupBuyPrice: String? = null,//拼团
    var isGroupBuy: Boolean? = null,//是否启用团购
    var browseCount: Int? = null,//浏览数
    var buyCount: Int? = null,//购买数
    var collectionId: String? = null,//收藏编号-可用于判断是否收藏
    var boughtStatus: String? = null, // 购买的课程是否过期
    var content: String? = null, //内容
    var video: String? = null, //视频地址
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a property must change both, or values land in the wrong fields.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    ) {
    }

    /**
     * Strings go through writeString, which keeps null. Boolean? and Int? go through writeValue,
     * which tags the type so both null and a value round-trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeValue(isDel)
        writeString(bookName)
        writeString(bookImage)
        writeString(brief)
        writeString(type)
        writeString(price)
        writeString(groupBuyPrice)
        writeValue(isGroupBuy)
        writeValue(browseCount)
        writeValue(buyCount)
        writeString(collectionId)
        writeString(boughtStatus)
        writeString(content)
        writeString(video)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookDetailBean> = object : Parcelable.Creator<BookDetailBean> {
            override fun createFromParcel(source: Parcel): BookDetailBean = BookDetailBean(source)
            override fun newArray(size: Int): Array<BookDetailBean?> = arrayOfNulls(size)
        }
    }
}
