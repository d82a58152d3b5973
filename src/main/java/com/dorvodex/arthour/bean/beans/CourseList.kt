/*
 * Holds one course and its unit as a Parcelable, so it can be put into an Intent or Bundle.
 * writeToParcel writes the ten constructor fields in their declared order, the Parcel constructor
 * reads them back in that same order, and CREATOR rebuilds objects through that constructor.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

/**
 * 书中的一节课，带所属单元的信息
 */
data class CourseList(
    var id: String? = null,             //课程id
    var bookId: String? = null,
    var courseName: String? = null,
    var courseImage: String? = null,
    var courseOrder: Int? = null,
    var video: String? = null,          //课程视频id
    var unitId: String? = null,
    var unitName: String? = null,
    var unitImage: String? = null,
    var unitOrder: Int? = null
) : Parcelable {

    /**
     * The two Int? orders go through readValue, so a null order comes back as null rather than 0.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?
    )

    /**
     * The write order must mirror the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(bookId)
        writeString(courseName)
        writeString(courseImage)
        // writeValue tags the value's type, so a null courseOrder can be written, which writeInt
        // could not do.
        writeValue(courseOrder)
        writeString(video)
        writeString(unitId)
        writeString(unitName)
        writeString(unitImage)
        writeValue(unitOrder)
    }

    /**
     * Always 0, because no field holds a file descriptor.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CourseList> = object : Parcelable.Creator<CourseList> {
            override fun createFromParcel(source: Parcel): CourseList = CourseList(source)
            override fun newArray(size: Int): Array<CourseList?> = arrayOfNulls(size)
        }
    }
}
