/*
 * Parcelable holder for an Aliyun STS credential set plus its OSS upload target, so it can be
 * carried in Intents or Bundles.
 */
package com.dorvodex.arthour.bean.beans

import android.os.Parcel
import android.os.Parcelable

data class AliyunToken(var vid:String?=null,
                       var securityToken: String? = null,
                       var accessKeySecret: String? = null,
                       var accessKeyId: String? = null,
                       var expiration: String? = null,
                       // Where util.MyOSS uploads: the OSS endpoint and bucket sent with the STS token.
                       var endpoint: String? = null,
                       var bucket: String? = null) : Parcelable {
    /**
     * Reads the seven strings in exactly the order writeToParcel writes them; if either side is
     * reordered, the values land in the wrong fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    /**
     * The write order here is the contract with the Parcel constructor above.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(vid)
        writeString(securityToken)
        writeString(accessKeySecret)
        writeString(accessKeyId)
        writeString(expiration)
        writeString(endpoint)
        writeString(bucket)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AliyunToken> = object : Parcelable.Creator<AliyunToken> {
            override fun createFromParcel(source: Parcel): AliyunToken = AliyunToken(source)
            override fun newArray(size: Int): Array<AliyunToken?> = arrayOfNulls(size)
        }
    }

}
