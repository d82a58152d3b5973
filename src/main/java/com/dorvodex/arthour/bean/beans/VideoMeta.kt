/*
 * Carries a video's cover link, duration, status, title and id between Android components as a
 * Parcelable; writeToParcel and the Parcel constructor must handle the five fields in the same
 * order.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

//视频数据
data class VideoMeta(
    var coverURL: String? = null,
    //视频时长
    var duration: Double? = null,
    var status: String? = null,
    var title: String? = null,
    var videoId: String? = null
) : Parcelable {

    /**
     * Reading out of writeToParcel's order would shift every later field into the wrong property.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(coverURL)
        // writeValue keeps a null duration null on the way back, which writeDouble could not do.
        dest.writeValue(duration)
        dest.writeString(status)
        dest.writeString(title)
        dest.writeString(videoId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoMeta> = object : Parcelable.Creator<VideoMeta> {
            override fun createFromParcel(source: Parcel): VideoMeta {
                return VideoMeta(source)
            }

            override fun newArray(size: Int): Array<VideoMeta?> {
                return arrayOfNulls(size)
            }
        }
    }

}
