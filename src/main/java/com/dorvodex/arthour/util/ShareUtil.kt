/*
 * Shares an image or a book link to QQ or WeChat through their SDKs and reports the outcome
 * through the single mCback field, so each call replaces the callback of any share still pending.
 * QQ results arrive directly through an IUiListener. WeChat results arrive later as a local
 * broadcast that receiver turns into onSuccess or onErr, and both WeChat methods re-register that
 * receiver on every call. The book variants download the cover on a worker thread, then share or
 * fail from there (WeChat) or after posting back to the main looper (QQ).
 */
package com.dorvodex.arthour.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Constants
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

object ShareUtil {
    /**
     * Bound to the application context, so the manager and the receiver registered on it outlive
     * any single activity.
     */
    private val lbm: LocalBroadcastManager =
        LocalBroadcastManager.getInstance(MyApplication.appContext)
    /**
     * Replaced by each WeChat share and read again from that share's worker thread when sending.
     */
    private var api: IWXAPI? = null

    /**
     * Shared by all four share methods; whichever was called last receives every later result,
     * including a late result from an earlier share.
     */
    private var mCback: Cback<String>? = null
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // A missing extra reads as 0, so only an explicit code of 1 counts as success;
                // every other value reports error code 1.
                if (intent.getIntExtra("code", 0) == 1) {
                    mCback?.onSuccess("")
                } else {
                    mCback?.onErr(1, "分享失败")
                }
            }
        }
    }

    /**
     * The bitmap is saved to a uri, then resolved to a file path for imageLocalUrl; context must
     * be an Activity, or the cast below throws ClassCastException.
     */
    fun share2qq(context: Context, bmp: Bitmap, cback: Cback<String>) {
        mCback = cback

        val mTencent = Tencent.createInstance(Constants.QQ_ID, MyApplication.appContext)
        val params = Bundle()
        val path = BitmapUtils.bitmap2uri(bmp, context)
        val qqImagePath = BitmapUtils.getRealFilePath(context, path)
        params.putString(
            "imageLocalUrl",
            qqImagePath
        )
        params.putString("appName", "妙笔时光")
        params.putInt("req_type", 5)
        params.putInt("cflag", 2)

        // Both an SDK error and a user cancel report code 100, told apart only by the message.
        mTencent.shareToQQ(context as Activity, params, object : IUiListener {
            override fun onError(error: UiError) {
                mCback?.onErr(100, error.errorMessage)
            }

            override fun onComplete(response: Any) {
                mCback?.onSuccess("")
            }

            override fun onCancel() {
                mCback?.onErr(100, "分享已取消")
            }
        })
    }

    fun shareBook2qq(
        url: String,
        context: Context,
        bookId: String,
        bookName: String,
        brief: String,
        cback: Cback<String>
    ) {
        mCback = cback
        val mTencent = Tencent.createInstance(Constants.QQ_ID, MyApplication.appContext)
        val params = Bundle()
        params.putString("appName", "妙笔时光")
        params.putInt("req_type", 1)
        params.putString("title", bookName)
        params.putString("summary", brief)
        // The target is a plain concatenation: a bookId of "42" yields shareURL followed by "42".
        params.putString("targetUrl", Constants.shareURL + bookId)

        // The cover download and compression run off the main thread; the SDK call is posted back
        // to the main looper once the local file exists.
        Thread(Runnable {
            val bitmap = BitmapUtils.downloadBitmap(url)
            if (bitmap != null) {
                val finalBitmap = BitmapUtils.compressImage(bitmap, 200)
                val path = BitmapUtils.bitmap2uri(finalBitmap, context)
                val qqImagePath = BitmapUtils.getRealFilePath(context, path)
                Handler(Looper.getMainLooper()).post {
                    // imageLocalUrl is added only here, after the file path is known, so params is
                    // complete only at the moment shareToQQ runs.
                    params.putString(
                        "imageLocalUrl",
                        qqImagePath
                    )
                    mTencent.shareToQQ(context as Activity, params, object : IUiListener {
                        override fun onError(error: UiError) {
                            mCback?.onErr(100, error.errorMessage)
                        }

                        override fun onComplete(response: Any) {
                            mCback?.onSuccess("")
                        }

                        override fun onCancel() {
                            mCback?.onErr(100, "分享已取消")
                        }
                    })
                }
            } else {
                // A failed download reports the same code 100 and message as a user cancel, so
                // callers cannot tell the two apart.
                Handler(Looper.getMainLooper()).post {
                    this.mCback?.onErr(100, "分享已取消")
                }
            }
        }).start()
    }

    fun share2wx(context: Context, bmp: Bitmap, scene: Int, cback: Cback<String>) {
        mCback = cback

        // Unregistering first keeps a single registration across repeated calls, so one broadcast
        // triggers one callback.
        lbm.unregisterReceiver(receiver)
        lbm.registerReceiver(receiver, IntentFilter(Constants.ACTION_WECHAT_SHARE))
        api = WXAPIFactory.createWXAPI(context, Constants.wechat_id, true)

        api?.registerApp(Constants.wechat_id)

        // When WeChat is missing, only a toast is shown; the cback stored above is not called for
        // this share.
        if (api == null || !(api?.isWXAppInstalled ?: false)) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            return;
        }

        Thread(Runnable {
            val wxImageObject = WXImageObject(bmp)
            val msg = WXMediaMessage()
            msg.mediaObject = wxImageObject
            // The thumbnail is forced to 90x160 regardless of the source aspect ratio.
            val platformBitmap = Bitmap.createScaledBitmap(bmp, 90, 160, true)
            msg.thumbData = BitmapUtils.bitmap2ByteArray(platformBitmap)
            val sendMessageToWX = SendMessageToWX.Req()
            sendMessageToWX.transaction = buildTransaction("img")
            sendMessageToWX.message = msg
            sendMessageToWX.scene = scene
            // sendReq only hands the request to WeChat; the share's result comes back later
            // through receiver.
            api?.sendReq(sendMessageToWX)
        }).start()
    }


    fun shareBook2wx(
        url: String,
        context: Context,
        bookId: String,
        bookName: String,
        brief: String,
        scene: Int,
        cback: Cback<String>
    ) {
        mCback = cback

        lbm.unregisterReceiver(receiver)
        lbm.registerReceiver(receiver, IntentFilter(Constants.ACTION_WECHAT_SHARE))
        api = WXAPIFactory.createWXAPI(context, Constants.wechat_id, true)

        api?.registerApp(Constants.wechat_id)

        if (api == null || !(api?.isWXAppInstalled ?: false)) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            return;
        }

        Thread(Runnable {
            val webPage = WXWebpageObject()
            webPage.webpageUrl = Constants.shareURL + bookId

            val msg = WXMediaMessage(webPage)
            msg.title = bookName
            msg.description = brief
            // Downloaded on this worker thread; on failure the error is posted to the main looper
            // and nothing is sent.
            val pictureBm = BitmapUtils.downloadBitmap(url)
            if (pictureBm == null) {
                Handler(Looper.getMainLooper()).post { mCback?.onErr(100, "分享已取消") }
                return@Runnable
            }
            // Scaled to a fixed 114x114 whatever the cover's shape.
            val icon = Bitmap.createScaledBitmap(pictureBm, 114, 114, true)
            msg.thumbData = BitmapUtils.bitmap2ByteArray(icon)

            val sendMessageToWX = SendMessageToWX.Req()
            sendMessageToWX.transaction = buildTransaction("webpage")
            sendMessageToWX.message = msg
            sendMessageToWX.scene = scene
            api?.sendReq(sendMessageToWX)
        }).start()
    }


    /**
     * Prefixes the current time in milliseconds with type, e.g. "webpage" at 12345 ms gives
     * "webpage12345"; two calls with the same type in the same millisecond get the same value.
     */
    private fun buildTransaction(type: String?): String {
        val now = System.currentTimeMillis()
        return if (type == null) now.toString() else type + now
    }
}
