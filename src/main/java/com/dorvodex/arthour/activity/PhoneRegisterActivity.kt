/*
 * First step of phone registration. A text watcher colours the send button to show whether the
 * typed phone number passes Validator.isPhoneNum. Tapping it re-validates through check, requests
 * an SMS of type "smsRegister", and on success opens InputAuthMsgActivity. The phone, the nickName
 * and grade received from the previous screen are forwarded.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.Validator
import kotlinx.android.synthetic.main.activity_phone_register.*

class PhoneRegisterActivity : ActivityBeforeLogin() {
    // Assigned only in check, which always runs before getSms reads it.
    private lateinit var phone: String
    private lateinit var nickName: String
    private var grade: Int = 1

    override fun initViews() {
        setContentView(R.layout.activity_phone_register)
        // A missing nickName extra becomes an empty string, and a missing grade becomes 1.
        nickName = intent.getStringExtra("nickName") ?: ""
        grade = intent.getIntExtra("grade", 1)
        // The colours and backgrounds are looked up once and reused on every text change.
        val disableColor = ContextCompat.getColor(this, R.color.gray13)
        val disableBg = ContextCompat.getDrawable(this, R.drawable.gray12_radius)
        val ableColor = ContextCompat.getColor(this, R.color.white)
        val ableBg = ContextCompat.getDrawable(this, R.drawable.orange2_radius)
        input_et.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // A null Editable gives the string "null" here, not null, so the validator always
                // receives a String.
                val text = s?.toString().toString()
                // Only the look changes and the button stays clickable, so preGetSms must validate
                // again.
                if (Validator.isPhoneNum(text)) {
                    send_tv.setTextColor(ableColor)
                    send_tv.background = ableBg
                } else {
                    send_tv.setTextColor(disableColor)
                    send_tv.background = disableBg
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }

    private fun preGetSms() {
        // check also stores the field text into phone, which getSms then uses.
        if (check()) {
            getSms()
        } else {
            showMessage("请输入合法手机号")
        }
    }

    private fun getSms() {
        showProgressDialog(false)
        Api.getSms(phone, "smsRegister", object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    // The same three extras read in initViews are passed on, together with the
                    // validated phone.
                    startActivity(Intent(this@PhoneRegisterActivity, InputAuthMsgActivity::class.java)
                            .putExtra("phone", phone)
                            .putExtra("nickName", nickName)
                            .putExtra("grade", grade)
                    )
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

    private fun check(): Boolean {
        phone = input_et.text.toString()
        return Validator.isPhoneNum(phone)
    }

    override fun clickButton(v: View) {
        when(v.id) {
            R.id.back -> finish()
            R.id.send_tv -> preGetSms()
        }
    }

}
