/*
 * Describes one course unit (its id, name, image and sort order) together with its nested
 * CourseList entries, and is parcelled so the whole unit can be passed between screens. The nested
 * list relies on CourseList.CREATOR to rebuild each item.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

data class UnitBean(
        var list: ArrayList<CourseList>? = null,
        var order: Int? = null,

        // 单元ID
        var id: String? = null,
        // 单元名称
        var unitName: String? = null,
        // 单元图片
        var unitImage: String? = null
) :Parcelable {


    /**
     * Reads in the same order that writeToParcel writes. The order field uses readValue so that a
     * null Int survives, which readInt could not express.
     */
    constructor(source: Parcel) : this(
            source.createTypedArrayList(CourseList.CREATOR),
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(list)
        // writeValue tags the type, so a null order comes back as null and a set value comes back
        // as an Int.
        parcel.writeValue(order)
        parcel.writeString(id)
        parcel.writeString(unitName)
        parcel.writeString(unitImage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnitBean> = object : Parcelable.Creator<UnitBean> {
            override fun createFromParcel(parcel: Parcel): UnitBean {
                return UnitBean(parcel)
            }

            override fun newArray(size: Int): Array<UnitBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
