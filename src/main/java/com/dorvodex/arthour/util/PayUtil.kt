/*
 * Runs Alipay and WeChat payments and reports each outcome to a single Cback<String>. getInstance
 * builds an instance that registers a local receiver for the WeChat pay broadcast, creates the
 * WeChat API and sets up a Handler. callAliPay runs PayTask on a worker thread and posts its raw
 * result to the handler, which parses the status and calls onSuccess or onErr. callWxPay hands a
 * PayReq to the WeChat app, and the outcome arrives later through the receiver. release removes
 * the receiver registration made at construction.
 */
package com.dorvodex.arthour.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alipay.sdk.app.PayTask
import com.dorvodex.arthour.bean.beans.PayResult
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Constants
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 支付工具类
 */
class PayUtil {
    /**
     * Created by initHandler on the thread that calls getInstance and bound to that thread's
     * Looper, so Alipay results reach cback on that thread.
     */
    private var handler: Handler? = null
    private var api: IWXAPI? = null
    private var context: Context? = null
    private var cback: Cback<String>? = null
    private var lbm: LocalBroadcastManager? = null
    private var receiver: BroadcastReceiver? = null

    private constructor(context: Context, cback: Cback<String>) {
        init(context, cback)
    }

    private fun init(context: Context, cback: Cback<String>) {
        this.context = context
        this.cback = cback
        lbm = LocalBroadcastManager.getInstance(context)
        // 接收微信支付结果广播
        receiver = object : BroadcastReceiver() {
            // A missing "code" extra reads as the default 0 and counts as failure; only 1 means
            // success, and a null intent triggers no callback.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (null != intent)
                    if (1 == intent.getIntExtra("code", 0))
                        cback.onSuccess("")
                    else
                        cback.onErr(999, "\u652f\u4ed8\u5931\u8d25")
            }
        }
        // Registered once per instance; release() is the only place that undoes it.
        lbm?.registerReceiver(receiver!!, IntentFilter(Constants.ACTION_WECHAT_PAY))
        api = WXAPIFactory.createWXAPI(context, Constants.wechat_id)
        initHandler()
    }

    @SuppressLint("HandlerLeak")
    private fun initHandler() {
        // The handler only receives what callAliPay posts, so obj is always the PayTask result
        // String and the cast holds.
        handler = Handler(Handler.Callback { msg ->
            val result = PayResult(msg.obj as String)

            val resultStatus = result.resultStatus

            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                cback?.onSuccess("")
            } else {
                // 判断resultStatus 为8000则代表正在等待支付结果确认
                if (TextUtils.equals(resultStatus, "8000")) {
                    cback?.onErr(8000, "\u56e0\u4e3a\u652f\u4ed8\u6e20\u9053\u539f\u56e0\u6216\u8005\u7cfb\u7edf\u539f\u56e0\u6b63\u5728\u7b49\u5f85\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4")
                } else {
                    // 其他值判断为支付失败
                    cback?.onErr(8000, "\u652f\u4ed8\u5931\u8d25")
                }
            }
            // Returning true marks the message as handled, so Handler.handleMessage is not called
            // afterwards.
            true
        })
    }

    /**
     * 支付宝支付
     *
     * @param orderInfo 订单信息
     */
    fun callAliPay(orderInfo: String) {
        val runnable = Runnable {
            // PayTask.pay 为耗时操作，需在子线程执行，结果通过 handler 返回
            val aliPay = PayTask(context as Activity?)
            val result = aliPay.pay(orderInfo, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            // Hands the result back so parsing and cback calls run on the handler's thread, not on
            // this worker.
            handler?.sendMessage(msg)
        }
        // Each call starts its own thread, and each thread posts its own result message.
        Thread(runnable).start()
    }


    /**
     * 微信支付
     *
     * @param data 支付参数
     */
    fun callWxPay(data: Map<String, String>) {
        // api is set unconditionally in init, so the non-null assertions here hold for any
        // instance from getInstance.
        if (!api!!.isWXAppInstalled) {//先判断手机是否安装微信客户端
            Toast.makeText(context, "\u60a8\u8fd8\u672a\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef", Toast.LENGTH_SHORT).show()
        } else {
            api!!.registerApp(Constants.wechat_id)//注册AppId
            val request = PayReq()
            // Keys must match these lowercase names exactly; a missing key leaves that PayReq
            // field null.
            request.appId = data["appid"]//AppID
            request.partnerId = data["partnerid"]//商户号
            request.prepayId = data["prepayid"]//预支付交易会话ID
            request.nonceStr = data["noncestr"]//随机字符串
            request.timeStamp = data["timestamp"]//时间戳
            request.packageValue = data["package"]//扩展字段
            request.sign = data["sign"]//签名
            // No result is returned here; the receiver reports it when a broadcast with
            // ACTION_WECHAT_PAY arrives.
            api!!.sendReq(request)//调用微信APP
            Toast.makeText(context, "\u6b63\u5728\u8df3\u8f6c\u5230\u5fae\u4fe1\u652f\u4ed8...", Toast.LENGTH_SHORT).show()
        }
    }

    fun release() {
        lbm!!.unregisterReceiver(receiver!!)
    }

    companion object {

        /**
         * Every call creates a new instance with its own receiver registration, so each one needs
         * its own release().
         */
        fun getInstance(context: Context, cback: Cback<String>): PayUtil {
            return PayUtil(context, cback)
        }
    }
}
