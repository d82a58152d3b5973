/*
 * Holds one friend-circle post (author, text, images, flower count, optional teacher comment) and
 * lets Android pass it between components as a Parcelable. writeToParcel writes the fields in
 * declaration order, and the Parcel constructor reads them back in that same order. CREATOR
 * rebuilds each instance through that constructor, so the writes and the reads must change
 * together.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class FriendCircleList(

    var id: String? = null,//朋友圈id

    var createDate: Long? = null,

    var brief: String? = null, //内容

    var writingImages: ArrayList<String>? = null, //配图

    var userId: String? = null, //用户id

    var authorName: String? = null, //用户昵称

    var authorPortrait: String? = null, //用户头像

    var authorGrade: Int? = null, //年级

    var flowerCount: Int? = null, //鲜花数

    var collectionId: String? = null, //收藏id

    var commentId: String? = null, //点评id

    var showComment: Boolean = false, //是否显示老师点评

    var commentData: TeacherComment? = null,

    var playing: Boolean = false,//是否正在播放

    var schoolName: String? = null

) : Parcelable {
    /**
     * Reads the fields by position. Each read must match the type and place of its write in
     * writeToParcel, or every later field comes back shifted or garbled.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readString(),
        source.createStringArrayList(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readParcelable<TeacherComment>(TeacherComment::class.java.classLoader),
        1 == source.readInt(),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        // writeValue is used for the nullable Long and Int fields so that a null survives the
        // round trip.
        writeValue(createDate)
        writeString(brief)
        writeStringList(writingImages)
        writeString(userId)
        writeString(authorName)
        writeString(authorPortrait)
        writeValue(authorGrade)
        writeValue(flowerCount)
        writeString(collectionId)
        writeString(commentId)
        // Booleans travel as 1 or 0, and the constructor turns only 1 back into true.
        writeInt((if (showComment) 1 else 0))
        writeParcelable(commentData, 0)
        writeInt((if (playing) 1 else 0))
        writeString(schoolName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FriendCircleList> = object : Parcelable.Creator<FriendCircleList> {
            override fun createFromParcel(source: Parcel): FriendCircleList {
                return FriendCircleList(source)
            }

            override fun newArray(size: Int): Array<FriendCircleList?> {
                return arrayOfNulls(size)
            }
        }
    }

}
