/*
 * Holds one teacher's review of a homework submission (text comment, score, voice clip with its
 * length, images, video and its first frame) and flattens it into an Android Parcel so it can pass
 * between components. writeToParcel and the Parcel constructor must handle the same eleven fields
 * in the same order.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

class TeacherComment(

        // =============  数据 ============

        // ID
        var id: String? = null,
        // 创建时间
        var createDate: Long = 0,
        // 老师姓名
        var teacherName: String? = null,
        // 老师头像地址
        var teacherPortrait: String? = null,
        // 语音评论地址
        var voiceComments: String? = null,
        // 评论图片List
        var commentImages: ArrayList<String>? = null,
        // 语音评论时长
        var length: Long = 0,
        // 作业分数
        var score: String? = null,
        // 作业文字评论
        var comments: String? = null,
        // 评论视频地址
        var commentVideo: String? = null,
        // 视频第一帧
        var videoImg: String? = null
) : Parcelable {


    // =============  构造方法 ============

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    // =============  公共方法 ============

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order here must match the reads in the Parcel constructor exactly. Adding or
        // reordering a field on one side only shifts every later value, so a Long could be read
        // where a String was written.
        dest.writeString(id)
        dest.writeLong(createDate)
        dest.writeString(teacherName)
        dest.writeString(teacherPortrait)
        dest.writeString(voiceComments)
        // Paired with createStringArrayList on read, which returns null when a null list was
        // written, so a missing image list stays null rather than becoming empty.
        dest.writeStringList(commentImages)
        dest.writeLong(length)
        dest.writeString(score)
        dest.writeString(comments)
        dest.writeString(commentVideo)
        dest.writeString(videoImg)
    }


    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }
    // =============  内部类 ============

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TeacherComment> = object : Parcelable.Creator<TeacherComment> {
            override fun createFromParcel(parcel: Parcel): TeacherComment {
                return TeacherComment(parcel)
            }

            override fun newArray(size: Int): Array<TeacherComment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
