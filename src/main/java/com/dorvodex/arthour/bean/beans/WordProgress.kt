/*
 * Holds a word's progress as a Parcelable with three fields, written and read in the same order.
 * gameScore is a non-null Double and uses writeDouble and readDouble. isWatchedVideo can be null,
 * so it goes through writeValue and readValue.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

/**
 * 字的学习进度；gameScore 达到 2 视为掌握
 */
data class WordProgress(
    var wordId: String? = null,
    var gameScore: Double = 0.0,
    var isWatchedVideo: Boolean? = null
) : Parcelable {

    /**
     * readDouble always gives a number, which matches gameScore being non-null. The 0.0 default
     * only applies when the object is built in code, not here.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readDouble(),
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    /**
     * The write order must mirror the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(wordId)
        writeDouble(gameScore)
        writeValue(isWatchedVideo)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WordProgress> = object : Parcelable.Creator<WordProgress> {
            override fun createFromParcel(source: Parcel): WordProgress = WordProgress(source)
            override fun newArray(size: Int): Array<WordProgress?> = arrayOfNulls(size)
        }
    }
}
