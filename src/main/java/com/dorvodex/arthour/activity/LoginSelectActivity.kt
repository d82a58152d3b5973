/*
 * Shows a login chooser that offers WeChat or phone sign-in, and both are blocked until the user
 * ticks the agreement toggle. Tapping WeChat sends a SendAuth request through
 * MyApplication.iwxapi. The resulting code comes back as a local broadcast with action
 * Constants.ACTION_WECHAT_CODE, and the receiver hands it to wechatLogin. A successful server
 * login stores the token header, clears guest mode and restarts the task at MainActivity. The
 * receiver is registered in initViews and unregistered in onDestroy, so initViews must have run
 * before onDestroy touches the lateinit fields.
 */
package com.dorvodex.arthour.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.bean.entity.LoginTokenEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.CommonUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth

class LoginSelectActivity : ActivityBeforeLogin() {
    private lateinit var lbm: LocalBroadcastManager
    private lateinit var receiver: BroadcastReceiver
    /**
     * Tracks the agreement toggle image; it starts false, so both login buttons only show the
     * agreement prompt until select_iv is tapped once.
     */
    private var isSelected = false
    private var code: String? = null
    /**
     *初始化
     * */
    override fun initViews() {
        setContentView(R.layout.activity_login_select)
        lbm = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    // Every broadcast overwrites the code field, and a missing or empty extra is
                    // ignored without any message.
                    code = intent.getStringExtra("code")
                    if (!code.isNullOrEmpty()) {
                        runOnUiThread {
                            if (code.isNullOrEmpty()) {
                                showMessage("获取code失败")
                            } else wechatLogin(code!!)
                        }
                    }
                }
            }
        }
        // Registered on the local manager, so only broadcasts sent inside this app through
        // LocalBroadcastManager reach the receiver.
        lbm.registerReceiver(receiver, IntentFilter(Constants.ACTION_WECHAT_CODE))
    }

    private fun wechatLogin(code: String) {
        Api.wechatLogin(code, object : Cback<LoginTokenEntity> {
            override fun onSuccess(data: LoginTokenEntity) {
                runOnUiThread {
                    CommonUtils.setHeader(data.data!!)
                    MyApplication.isGuest = false
                    // NEW_TASK plus CLEAR_TASK drops this activity and the rest of the back stack,
                    // so Back from MainActivity does not return to login.
                    startActivity(
                        Intent(context, MainActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    )
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    // Only 7001 with a non-empty description is read as an unbound WeChat account;
                    // any other error, including 7001 with an empty description, goes to
                    // showErrMsg.
                    if (errCode == 7001 && errorDesc.isNotEmpty()) {
                        showMessage("这个微信号还未绑定，请先去注册")
                    } else showErrMsg(errCode, errorDesc)
                }
            }

        })
    }

    /**
     *点击事件
     * */
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.select_iv -> {
                if (isSelected) {
                    findViewById<ImageView>(R.id.select_iv).setImageResource(R.mipmap.unselect)
                    isSelected = false
                } else {
                    findViewById<ImageView>(R.id.select_iv).setImageResource(R.mipmap.selected)
                    isSelected = true
                }
            }
            R.id.protocol_tv -> {
                context.startActivity(
                    Intent(
                        context,
                        StaticWebActivity::class.java
                    ).putExtra("type", "url")
                        .putExtra(
                            "title",
                            "用户协议"
                        )
                        .putExtra("url", Constants.registerProtocol)
                )
            }
            R.id.wechat_tv -> {
                // WeChat and phone login share the same agreement check and the same prompt text.
                if (!isSelected) {
                    showMessage("请阅读并同意《妙笔时光用户协议和隐私政策》")
                } else {
                    preWechatLogin()
                }
            }
            R.id.phone_tv -> {
                if (!isSelected) {
                    showMessage("请阅读并同意《妙笔时光用户协议和隐私政策》")
                } else startActivity(Intent(this, PreSmsLoginActivity::class.java))
            }
            R.id.back_iv -> finish()
        }
    }

    private fun preWechatLogin() {
        // The WeChat client is checked first, because the auth request can only be answered by the
        // installed app.
        if (MyApplication.iwxapi!!.isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // The SDK sends this state string back with the auth response.
            req.state = "diandi_wx_login"
            MyApplication.iwxapi!!.sendReq(req)
        } else {
            showMessage("您还未安装微信客户端")
        }
    }

    override fun onDestroy() {
        // Unregisters before super so no broadcast reaches the receiver while the activity is
        // being torn down.
        lbm.unregisterReceiver(receiver)
        super.onDestroy()
    }
}
