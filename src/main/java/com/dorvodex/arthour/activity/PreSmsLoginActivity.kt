/*
 * Runs the SMS step of login, which can also bind a phone number to a WeChat account. initViews
 * reads the launch extras, picks a mode from whether a "user" extra is present, and recolours the
 * send button as the input changes. A tap on send runs preGetSms, then check, then getSms. check
 * must run first because it is the only place that assigns the phone that getSms sends. When the
 * server accepts the request, InputAuthMsgActivity opens; in bind mode it receives every value
 * this screen was given.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.bean.beans.WechatUserInfo
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.Validator
import kotlinx.android.synthetic.main.activity_phone_register.*

/**
 * 短信授权流程
 */
class PreSmsLoginActivity : ActivityBeforeLogin() {

    // lateinit and assigned only in check(), so getSms reads it safely only after a check() call.
    private lateinit var phone: String
    // A non-null value selects bind mode: it sends request type "weixin" and forwards the WeChat
    // data to the next screen.
    private var user: WechatUserInfo? = null
    private var code: String? = null
    // The initializer is always overwritten in initViews, where a missing "grade" extra yields 0.
    private var grade: Int = 1
    private var nick: String? = null

    override fun initViews() {
        setContentView(R.layout.activity_phone_register)

        nick = intent.getStringExtra("nick")
        user = intent.getParcelableExtra("user")
        code = intent.getStringExtra("code")
        grade = intent.getIntExtra("grade", 0)

        // With no WeChat user the screen is a plain SMS login and the tips text is hidden. With
        // one, the screen binds a phone number.
        if (user == null) {
            tips_tv.visibility = View.INVISIBLE
            title1_tv.text = "短信验证登录"
        } else {
            title1_tv.text = "绑定手机号"
            tips_tv.visibility = View.VISIBLE
        }

        val disableColor = ContextCompat.getColor(this, R.color.gray13)
        val disableBg = ContextCompat.getDrawable(this, R.drawable.gray12_radius)
        val ableColor = ContextCompat.getColor(this, R.color.white)
        val ableBg = ContextCompat.getDrawable(this, R.drawable.orange2_radius)

        // The watcher only changes the button's colours and does not disable send_tv, so the click
        // path validates the number again through check().
        input_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                if (Validator.isPhoneNum(text)) {
                    send_tv.setTextColor(ableColor)
                    send_tv.background = ableBg
                } else {
                    send_tv.setTextColor(disableColor)
                    send_tv.background = disableBg
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    // Invalid input shows a message and sends no request. Valid input picks "smsLogin" or "weixin"
    // by the same user-null test used in initViews.
    private fun preGetSms() {
        if (check()) {
            if (user == null) {
                getSms("smsLogin")
            } else {
                getSms("weixin")
            }
        } else {
            showMessage("请输入合法手机号")
        }
    }

    // Shows a progress dialog before the request, and both callbacks dismiss it on the UI thread
    // before any view work. On success, `type` decides the extras: "smsLogin" passes only the
    // phone. "weixin" also passes method "bind", user, code, grade and nick, the last under the
    // key "nickName".
    private fun getSms(type: String) {
        showProgressDialog(false)
        Api.getSms(phone, type, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    when (type) {
                        "smsLogin" ->
                            startActivity(Intent(this@PreSmsLoginActivity, InputAuthMsgActivity::class.java).putExtra("phone", phone))
                        "weixin" ->
                            startActivity(Intent(this@PreSmsLoginActivity, InputAuthMsgActivity::class.java).putExtra("phone", phone).putExtra("method", "bind").putExtra("user", user).putExtra("code", code).putExtra("grade", grade).putExtra("nickName", nick))
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    // Has a side effect: it stores the trimmed-free raw input into phone, even when the number
    // fails validation.
    private fun check(): Boolean {
        phone = input_et.text.toString()
        return Validator.isPhoneNum(phone)
    }

    // back_iv closes the screen. send_tv starts the send flow whether or not the button looks
    // enabled.
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_iv -> finish()
            R.id.send_tv -> preGetSms()
        }
    }

}
