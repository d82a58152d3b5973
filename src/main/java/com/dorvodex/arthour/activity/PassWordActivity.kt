/*
 * Lets the user set a trade password. The password and its confirmation are typed into two bottom
 * dialogs, and an SMS code is requested through getVerify. Confirm checks the inputs, fetches an
 * RSA public key in getRsa, and then setPwd encrypts the password and sends it with the code. The
 * resend countdown state (secondsLeft, codeSent) is shared with CountdownTask on the Timer thread.
 * getRsa must succeed before setPwd runs, because rsa is only assigned there.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.os.Handler
import android.view.Gravity
import android.view.View
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.RSA
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.RSAEntity
import com.dorvodex.arthour.dialog.InputPasswordDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.RSAUtils
import kotlinx.android.synthetic.main.activity_password.*
import java.util.Timer

class PassWordActivity : BaseActivity() {

    /**
     * Seconds left on the resend countdown. CountdownTask decrements it once per second and clears
     * codeSent at zero.
     */
    var secondsLeft : Int = 0
    /**
     * Set to true only after a successful SMS send, and CountdownTask clears it when the countdown
     * runs out. While it is true, getVerify returns at once, so repeated taps send no new request.
     */
    var codeSent : Boolean = false
    /**
     * Held so that onDestroy can cancel it. Each successful send creates a new Timer.
     */
    private var countdownTimer : Timer? = null
    /**
     * pwd is the first entry and pwd1 the confirmation. Confirm needs both to be non-empty and
     * equal.
     */
    private var pwd : String = ""
    private var pwd1 : String = ""
    private var auth : String = ""
    /**
     * Read in setPwd without a check, so reading it before getRsa has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rsa: RSA

    override fun initViews() {
        setContentView(R.layout.activity_password)
        title_tv.text = "设置交易密码"
    }

    override fun onDestroy() {
        // Stops CountdownTask from posting button text after the activity is gone.
        countdownTimer?.cancel()
        super.onDestroy()
    }

    override fun clickButton(v: View) {
        when(v.id) {
            R.id.back -> finish()
            R.id.set_pwd -> {
                val dialog = InputPasswordDialog(Gravity.BOTTOM)
                dialog.hideBtn = true
                dialog.listener = object : ResponseListener<String> {
                    override fun response(data: String) {
                        pwd = data
                        pwd_tv.text = pwd
                    }
                }
                dialog.show(fragmentManager, "")
            }
            R.id.set_pwd1 -> {
                val dialog = InputPasswordDialog(Gravity.BOTTOM)
                dialog.hideBtn = true
                dialog.listener = object : ResponseListener<String> {
                    override fun response(data: String) {
                        pwd1 = data
                        pwd1_tv.text = pwd1
                    }
                }
                dialog.show(fragmentManager, "")

            }
            R.id.auth_btn -> getVerify()
            R.id.confirm -> {
                auth = auth_et.text.toString()
                // The checks run in order and only the first failing one shows a message. For
                // example, pwd "123456" and pwd1 "123465" stop at the mismatch and send no
                // request. Only when every check passes does the network chain start.
                when {
                    pwd.isEmpty() -> showMessage("请输入密码")
                    pwd1.isEmpty() -> showMessage("请确认密码")
                    pwd1 != pwd -> showMessage("两次密码输入不一致")
                    auth.isEmpty() -> showMessage("请输入正确的验证码")
                    else -> getRsa()
                }
            }
        }

    }

    private fun getVerify() {
        if (codeSent) return
        // If there is no logged-in user or no phone number, a message is shown and nothing is
        // sent.
        val phone = MyApplication.loginUser?.phoneNumber
        if (phone!=null) {
            showProgressDialog(false)
            Api.getSmsTrading(MyApplication.loginUser!!.phoneNumber!!, "tradePwd", object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {
                    runOnUiThread {
                        dialogCancel()
                        codeSent = true
                        // The first tick comes 1000 ms after scheduling. It takes 60 ticks to
                        // reach 0, so the button shows 59 down to 0. The 61st tick clears codeSent
                        // and cancels the task, so a resend becomes possible about 61 s after
                        // success.
                        secondsLeft = 60
                        countdownTimer = Timer()
                        countdownTimer?.schedule(CountdownTask(this@PassWordActivity), 1000, 1000)
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                }

            })
        } else showMessage("数据异常")
    }

    private fun getRsa() {
        // On the success path this progress dialog stays open through setPwd and is closed only in
        // setPwd's callbacks.
        showProgressDialog(false)
        Api.getRsa(object : Cback<RSAEntity> {
            override fun onSuccess(data: RSAEntity) {
                runOnUiThread {
                    // If the response carries no key, the dialog is closed and setPwd is never
                    // called.
                    if (data.data != null) {
                        rsa = data.data!!
                        setPwd()
                    } else {
                        dialogCancel()
                        showMessage("数据异常")
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, "getRsa" + errorDesc)
                }
            }
        })
    }

    private fun setPwd() {
        val mod = rsa.modulus
        val exp = rsa.exponent
        // The key is built from the server's modulus and exponent, and only the ciphertext of pwd
        // is sent. Because pwd1 equals pwd by now, encrypting pwd alone is enough. The !!
        // operators throw if RSAUtils returns null.
        val publicKey = RSAUtils.getPublicKey(mod, exp)
        val result = RSAUtils.encrypt(publicKey!!, pwd)
        Api.setTradePwd(result!!, auth, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("设置成功")
                    // The caller receives RESULT_OK, and finish is posted 500 ms later instead of
                    // being called at once.
                    setResult(Activity.RESULT_OK)
                    Handler().postDelayed({ finish() }, 500)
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
