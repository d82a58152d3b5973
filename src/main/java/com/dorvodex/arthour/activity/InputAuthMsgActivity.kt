/*
 * Collects a four-box SMS code and uses it to finish login, registration or WeChat binding.
 * initViews reads the phone, nick name, grade, method and user from the intent. It then gives each
 * box a watcher that stores its text in digit1 to digit4 and moves focus to the next box. On
 * confirm, check joins the digits into auth, and then method and nickName choose login, register
 * or bind. register and bind first fetch the location and send its "address" entry; every
 * successful path stores the returned token with CommonUtils.setHeader and opens MainActivity in a
 * cleared task.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.bean.beans.WechatUserInfo
import com.dorvodex.arthour.bean.entity.LoginTokenEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils

class InputAuthMsgActivity : ActivityBeforeLogin() {
    /**
     * These start null and the watchers only ever set them, never reset them, which check depends
     * on when it counts the length.
     */
    private var digit1: String? = null
    private var digit2: String? = null
    private var digit3: String? = null
    private var digit4: String? = null
    /**
     * check fills auth, and auth is only sent after check has returned true.
     */
    private var auth:String = ""
    private var phone:String? = null
    private var nickName:String? = null
    /**
     * If the intent has no grade extra, the value is 1.
     */
    private var grade:Int = 1
    /**
     * An empty or null method means login or register, "bind" means bind, and any other value
     * makes confirm do nothing after a valid code.
     */
    private var method:String? = null
    private var code:String? = null
    private var url:String? = null
    private var user:WechatUserInfo? = null
    override fun initViews() {
        setContentView(R.layout.activity_input_auth_msg)
        // The guest flag is cleared as soon as this screen opens, before any code is checked.
        MyApplication.isGuest = false
        nickName = intent.getStringExtra("nickName")
        phone = intent.getStringExtra("phone")
        grade = intent.getIntExtra("grade",1)
        method = intent.getStringExtra("method")
        code = intent.getStringExtra("code")
        user = intent.getParcelableExtra("user")
        findViewById<TextView>(R.id.tips_tv).text = "已发送至" + phone
        findViewById<EditText>(R.id.et1).requestFocus()
        findViewById<EditText>(R.id.et1).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // A value is stored only when the box is non-empty, so clearing a box keeps its
            // earlier character in digit1.
            override fun afterTextChanged(s: Editable?) {
                val string = s.toString()
                if(string.isNotEmpty()){
                    digit1 = string
                    findViewById<EditText>(R.id.et2).requestFocus()
                }
            }

        })
        findViewById<EditText>(R.id.et2).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val string = s.toString()
                if(string.isNotEmpty()){
                    digit2 = string
                    findViewById<EditText>(R.id.et3).requestFocus()
                }
            }

        })
        findViewById<EditText>(R.id.et3).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val string = s.toString()
                if(string.isNotEmpty()){
                    digit3 = string
                    findViewById<EditText>(R.id.et4).requestFocus()
                }
            }

        })
        findViewById<EditText>(R.id.et4).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The last box only stores its value; nothing is submitted until confirm is pressed.
            override fun afterTextChanged(s: Editable?) {
                val string = s.toString()
                if(string.isNotEmpty()){
                    digit4 = string
                }
            }

        })
    }
    /**
     * auth has length 4 only when every box has held exactly one character. A box never filled
     * adds the four characters "null". Example: "1","2","3","4" gives "1234" and passes; with digit4
     * still null the result is "123null", length 7, and is rejected.
     */
    private fun check():Boolean{
        auth = digit1+digit2+digit3+digit4
        if(auth.length==4){
            return true
        }
        return false
    }

    private fun register(){
        showProgressDialog(false)
        // Registration waits for the location result, so a location failure ends the flow before
        // registerSms is called.
        Api.getLocation(object : Cback<Map<String,String>> {
            override fun onSuccess(data: Map<String, String>) {
                runOnUiThread {
                    // A missing "address" key becomes the text "null" through toString. nickName!!
                    // holds here because register is only reached when nickName is non-empty, but
                    // phone!! throws if the phone extra was absent.
                    Api.registerSms(phone!!, auth,grade,nickName!!,data["address"].toString(),object :Cback<LoginTokenEntity>{
                        override fun onSuccess(data: LoginTokenEntity) {
                            runOnUiThread {
                                dialogCancel()
                                // If the response has no token, the dialog closes and the user
                                // stays on this screen with no message.
                                if(data.data!=null){
                                    val loginToken = data.data!!
                                    CommonUtils.setHeader(loginToken)
                                    // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                    // pressing back in MainActivity does not come back to the code
                                    // screen.
                                    startActivity(Intent(this@InputAuthMsgActivity, MainActivity::class.java).setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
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
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })


    }
    private fun login(){
        showProgressDialog(false)
        // Login sends only the phone and the code, with no location lookup.
        Api.loginSms(phone!!, auth,object :Cback<LoginTokenEntity>{
            override fun onSuccess(data: LoginTokenEntity) {
                runOnUiThread {
                    dialogCancel()
                    if(data.data!=null){
                        val loginToken = data.data!!
                        CommonUtils.setHeader(loginToken)
                        startActivity(Intent(this@InputAuthMsgActivity, MainActivity::class.java).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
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
    private fun getLocation() {

    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_rl->{
                finish()
            }
            R.id.confirm_tv->{
                if (check()){
                    // Routing example: method null and nickName "" leads to login, method null and
                    // nickName "Ann" leads to register, and method "bind" leads to bind no matter
                    // what nickName is.
                    if(method.isNullOrEmpty()){
                        if(nickName.isNullOrEmpty()){
                            //登录
                            login()
                        }else{
                            //注册
                            register()
                        }
                    }else if (method=="bind"){
                        bind()
                    }

                }else{
                    // This message is also shown when any box was never filled, because the
                    // missing digit turns into "null" and makes auth longer than four.
                    showMessage("请输入4位验证码")
                }

            }

        }
    }

    private fun bind() {
        showProgressDialog(true)
        // url falls back to a fixed string when there is no head image URL or no user, so url!!
        // cannot throw, unlike user!! below.
        url = if (user?.headimgurl!=null) user?.headimgurl else "abc"
        Api.getLocation(object :Cback<Map<String,String>>{
            override fun onSuccess(data: Map<String, String>) {
                runOnUiThread {
                    // Binding needs the user and nickName extras; this branch does not check them,
                    // so a missing one throws at its !!.
                    Api.wechatBinding(url!!, phone!!, user!!, auth,grade,nickName!!,data["address"].toString(),object :Cback<LoginTokenEntity>{
                        override fun onSuccess(data: LoginTokenEntity) {
                            runOnUiThread {
                                dialogCancel()
                                if(data.data!=null){
                                    val loginToken = data.data!!
                                    CommonUtils.setHeader(loginToken)
                                    startActivity(Intent(context, MainActivity::class.java).setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                }
                            }
                        }

                        override fun onErr(errCode: Int, errorDesc: String) {
                            runOnUiThread {
                                dialogCancel()
                                showErrMsg(errCode, errorDesc)
                            }
                        }

                    } )
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                // A location error stops the binding before wechatBinding is sent.
                runOnUiThread{
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }
}
