package com.dorvodex.arthour.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.dorvodex.arthour.bean.beans.AliyunToken
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import java.io.File
import java.util.UUID

/**
 * Picture upload to Aliyun OSS with the STS token that the server hands out for the user's phone.
 * The token names the endpoint and bucket; the object goes to "<dir>/<random>.jpg" and the callback
 * gets its address, endpoint/bucket/key (path style, the form used with an address endpoint).
 * Callbacks arrive on a worker thread; callers switch to the UI thread themselves.
 */
object MyOSS {

    fun upload(ctx: Context, uri: Uri, phone: String, dir: String, cb: Cback<String>) {
        Api.getOSStoken(phone, object : Cback<AliyunToken> {
            override fun onSuccess(data: AliyunToken) {
                val endpoint = data.endpoint?.trimEnd('/')
                val bucket = data.bucket
                if (data.accessKeyId == null || endpoint == null || bucket == null) {
                    cb.onErr(100, "获取token失败")
                    return
                }
                try {
                    val bytes = if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
                        File(uri.path!!).readBytes()
                    } else {
                        ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    }
                    val conf = ClientConfiguration()
                    conf.isPathStyleAccessEnable = true
                    conf.isCustomPathPrefixEnable = true
                    val credentials = OSSStsTokenCredentialProvider(data.accessKeyId, data.accessKeySecret, data.securityToken)
                    val key = "$dir/${UUID.randomUUID().toString().replace("-", "")}.jpg"
                    OSSClient(ctx, endpoint, credentials, conf).putObject(PutObjectRequest(bucket, key, bytes))
                    cb.onSuccess("$endpoint/$bucket/$key")
                } catch (e: Exception) {
                    e.printStackTrace()
                    cb.onErr(100, "上传失败")
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                cb.onErr(errCode, errorDesc)
            }
        })
    }
}
