/*
 * Holds one word of a course and can travel through a Parcel. Only the eleven constructor fields
 * are written and read, in their declared order. hanzViewData lives in the class body, so the
 * data-class equals, hashCode, copy and toString ignore it.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

/**
 * 课程中的字。hanzViewData 由客户端从笔画数据库生成，既不随 Gson 也不随 Parcel 传递
 */
data class WordBean(
    var wordId: String? = null,
    var word: String? = null,
    var courseId: String? = null,
    var bookId: String? = null,
    var isMustLearn: Boolean? = null,   //必学字
    var wordOrder: Int? = null,
    var videoUrl: String? = null,       //教学视频id
    var image: String? = null,
    var teacher: String? = null,
    var font: String? = null,           //字体
    var tool: String? = null            //书写工具
) : Parcelable {

    /**
     * The JVM field is transient, and Gson skips transient fields by default. A WordBean that
     * comes from JSON, a Parcel or copy() therefore has null here until the client fills it again.
     */
    @Transient
    var hanzViewData: HanzViewData? = null

    /**
     * isMustLearn and wordOrder are read with readValue, so a null value stays null. For example,
     * an unknown isMustLearn does not turn into false.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    /**
     * The write order must mirror the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(wordId)
        writeString(word)
        writeString(courseId)
        writeString(bookId)
        // writeValue is needed here because isMustLearn is a nullable Boolean.
        writeValue(isMustLearn)
        writeValue(wordOrder)
        writeString(videoUrl)
        writeString(image)
        writeString(teacher)
        writeString(font)
        writeString(tool)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WordBean> = object : Parcelable.Creator<WordBean> {
            override fun createFromParcel(source: Parcel): WordBean = WordBean(source)
            override fun newArray(size: Int): Array<WordBean?> = arrayOfNulls(size)
        }
    }
}
