/*
 * Handles WeChat pay results. onCreate and onNewIntent pass the intent to the SDK, which calls
 * onResp. onResp turns a pay-type response into an ACTION_WECHAT_PAY local broadcast with code 1
 * for ERR_OK and 0 for any other error code, then closes without animation. The broadcast manager
 * is created lazily on the first response and cleared in onDestroy.
 */
package com.dorvodex.arthour.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorvodex.arthour.net.Constants
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private  var api: IWXAPI? = null
    private  var lbm:LocalBroadcastManager? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, Constants.wechat_id)
        // api was assigned on the line above, so the assertion holds here. onNewIntent depends on
        // onCreate having set it.
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (lbm == null){
            lbm = LocalBroadcastManager.getInstance(this)
        }
        // Responses of any other type send nothing and leave the activity open.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    lbm?.sendBroadcast(Intent(Constants.ACTION_WECHAT_PAY).putExtra("code",1))
                }
                else -> {
                    lbm?.sendBroadcast(Intent(Constants.ACTION_WECHAT_PAY).putExtra("code",0))
                }
            }
            finish()
            // Zero for both animation ids turns off the exit transition, so the close is not
            // visible.
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        if(lbm != null){
            lbm = null
        }
        super.onDestroy()
    }

}
