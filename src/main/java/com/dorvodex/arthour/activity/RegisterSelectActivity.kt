/*
 * Entry screen that offers phone registration, WeChat login or a guest skip. The isSelected
 * agreement toggle gates the phone and WeChat choices. preWechatLogin sends a SendAuth request
 * through MyApplication.iwxapi. The auth code comes back later as a local broadcast on
 * Constants.ACTION_WECHAT_CODE. The receiver registered in initViews catches it and calls
 * wechatLogin. A successful login stores the token header and restarts the app at MainActivity;
 * error 7001 moves the flow to PreSmsLoginActivity in bind mode.
 */
package com.dorvodex.arthour.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.bean.beans.WechatUserInfo
import com.dorvodex.arthour.bean.entity.LoginTokenEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.CommonUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.android.synthetic.main.activity_register_select.*

class RegisterSelectActivity : ActivityBeforeLogin() {

    // Starts false, so the user must tap select_layout before either login path opens.
    private var isSelected = false
    // Holds the latest code received by broadcast; wechatLogin's 7001 branch forwards this field
    // to PreSmsLoginActivity.
    private var code: String? = null
    private lateinit var receiver: BroadcastReceiver
    private lateinit var lbm: LocalBroadcastManager
    // Empty string when the "nickName" extra is missing, so later putExtra calls never pass null.
    private lateinit var nickName: String
    private var grade: Int = 1

    override fun initViews() {
        setContentView(R.layout.activity_register_select)
        nickName = intent.getStringExtra("nickName") ?: ""
        grade = intent.getIntExtra("grade", 1)

        // The receiver is registered here and unregistered in onDestroy, so it hears codes only
        // while this activity exists.
        lbm = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    // Every matching broadcast overwrites the field, even with null. A null or
                    // empty code is ignored without a message.
                    code = intent.getStringExtra("code")
                    if (!code.isNullOrEmpty()) {
                        runOnUiThread {
                            // This check re-reads the field inside the posted block, and the `!!`
                            // below depends on it.
                            if (code.isNullOrEmpty()) {
                                showMessage("获取code失败")
                            } else {
                                wechatLogin(code!!)
                            }
                        }
                    }
                }
            }
        }
        lbm.registerReceiver(receiver, IntentFilter(Constants.ACTION_WECHAT_CODE))
    }

    // onSuccess has no null guard on data.data: a null value throws at the `!!`. CLEAR_TASK
    // together with NEW_TASK empties the back stack, so Back cannot return to these login screens.
    private fun wechatLogin(code: String) {
        Api.wechatLogin(code, object : Cback<LoginTokenEntity> {
            override fun onSuccess(data: LoginTokenEntity) {
                runOnUiThread {
                    CommonUtils.setHeader(data.data!!)
                    startActivity(Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    // 7001: the WeChat account has no bound phone yet; errorDesc carries the WeChat user info
                    if (errCode == 7001 && !errorDesc.isEmpty()) {
                        // Parses errorDesc as WechatUserInfo JSON; text that is not valid JSON
                        // makes Gson throw.
                        val user = Gson().fromJson(errorDesc, WechatUserInfo::class.java)
                        // The extra keys match what PreSmsLoginActivity reads: user, grade, nick
                        // and code.
                        startActivity(Intent(context, PreSmsLoginActivity::class.java).putExtra("user", user).putExtra("grade", grade).putExtra("nick",nickName).putExtra("code", code))
                    } else {
                        showErrMsg(errCode, errorDesc)
                    }
                }
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.phone_layout -> {
                if (isSelected) {
                    // The phone path passes on nickName and grade, as the WeChat bind path does.
                    startActivity(Intent(this, PhoneRegisterActivity::class.java).putExtra("nickName", nickName).putExtra("grade", grade))
                } else {
                    showMessage("请阅读并同意《妙笔时光用户协议和隐私政策》")
                }
            }
            R.id.wechat_layout -> {
                if (isSelected) {
                    preWechatLogin()
                } else {
                    showMessage("请阅读并同意《妙笔时光用户协议和隐私政策》")
                }
            }
            R.id.protocol_tv -> {
                // The agreement page opens without the toggle, so the user can read it before
                // agreeing.
                context.startActivity(Intent(context, StaticWebActivity::class.java).putExtra("type", "url").putExtra("title", "用户协议").putExtra("url", Constants.registerProtocol))
            }
            // The icon and the flag change together, so the image always shows the current
            // isSelected value.
            R.id.select_layout -> {
                if (isSelected) {
                    select_iv.setImageResource(R.mipmap.unselect)
                    isSelected = false
                } else {
                    select_iv.setImageResource(R.mipmap.selected)
                    isSelected = true
                }
            }
            R.id.skip_tv -> {
                // The guest flag is set before MainActivity starts, and the task is cleared as it
                // is on login.
                MyApplication.isGuest = true
                startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private fun preWechatLogin() {
        // Throws if MyApplication.iwxapi is null. With no WeChat client installed, a message is
        // shown and no request is sent.
        if (!MyApplication.iwxapi!!.isWXAppInstalled) {
            showMessage("您还未安装微信客户端")
            return
        }
        // The snsapi_userinfo scope asks for the user's profile. WeChat returns the state value
        // with the response. The result does not come back here but through the broadcast
        // receiver.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "diandi_wx_login"
        MyApplication.iwxapi!!.sendReq(req)
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so the receiver cannot fire on a destroyed activity.
        lbm.unregisterReceiver(receiver)
        super.onDestroy()
    }
}
