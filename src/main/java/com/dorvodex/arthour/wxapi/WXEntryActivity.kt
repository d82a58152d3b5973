/*
 * Receives the results that the WeChat SDK delivers by intent, passes them to the SDK with this
 * activity as handler, and relays the outcome to the rest of the app as local broadcasts before
 * closing. onCreate and onNewIntent both hand the current intent to handleIntent, which calls back
 * onResp. onResp picks the broadcast action from the response type and error code. The broadcast
 * manager and the API object are created in onCreate and used by the later callbacks.
 */
package com.dorvodex.arthour.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorvodex.arthour.net.Constants
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Compared against resp.type in onResp. On success, a type other than these two sends no
     * broadcast and does not finish the activity.
     */
    private val RETURN_MSG_TYPE_LOGIN = 1  //login in
    private val RETURN_MSG_TYPE_SHARE = 2  //share content

    private var api: IWXAPI? = null
    private var lbm: LocalBroadcastManager? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lbm = LocalBroadcastManager.getInstance(this)
        // Must be created before handleIntent runs, and onNewIntent reuses this same instance.
        api = WXAPIFactory.createWXAPI(this, Constants.wechat_id)
        try {
            val result: Boolean? = api?.handleIntent(intent, this)
            Log.e(   "onCreate" ,"result[" + result + "]")
            // result is null only when api is null. Only an explicit false closes the activity
            // here; otherwise onResp decides when to close it.
            if (result == false) {
                Log.e(  "onCreate" ,"参数不合法，未被SDK处理，退出")
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    override fun onReq(req: BaseReq?) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest delivery before the SDK reads it.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        // Stays null when resp is null, and then neither branch below runs, so nothing is
        // broadcast.
        var errCode = resp?.errCode
        Log.e(  "onResp" ,"错误码 : " + resp?.errCode)
        if (resp != null) {
            errCode = resp.errCode
        }

        // Any failure (denied, cancelled, send failed, unsupported...) goes out as code 0 on
        // ACTION_WECHAT_LOGIN, while a successful login uses ACTION_WECHAT_CODE. resp!! holds
        // because errCode is non-null only when resp is.
        if (errCode != null && errCode != BaseResp.ErrCode.ERR_OK) {
            if (RETURN_MSG_TYPE_SHARE == resp!!.type) {
                lbm?.sendBroadcast(Intent(Constants.ACTION_WECHAT_SHARE).putExtra("code",0))
            } else {
                lbm?.sendBroadcast(Intent(Constants.ACTION_WECHAT_LOGIN).putExtra("code",0))
            }
            finish()
        } else if (errCode == BaseResp.ErrCode.ERR_OK) {
            when (resp!!.type) {
                RETURN_MSG_TYPE_LOGIN -> {
                    // Only a login-type response is cast to SendAuth.Resp. For example, ERR_OK
                    // with type 1 broadcasts this code on ACTION_WECHAT_CODE.
                    val code = (resp as SendAuth.Resp).code //获得code
                    lbm?.sendBroadcast(Intent(Constants.ACTION_WECHAT_CODE).putExtra("code",code))
                    finish()
                }
                RETURN_MSG_TYPE_SHARE -> {
                    lbm?.sendBroadcast(Intent(Constants.ACTION_WECHAT_SHARE).putExtra("code",1))
                    finish()
                }
            }
        }
    }
}
