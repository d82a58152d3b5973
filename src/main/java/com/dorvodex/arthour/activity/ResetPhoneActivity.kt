/*
 * Lets the user change their phone number by requesting an SMS code and then submitting the number
 * with that code. A number must be 11 characters and start with "1" before either request is made.
 * The code request goes to Api.getSms with "changePhone", and the submit goes to Api.resetPhone.
 * The codeSent flag and a per-send Timer block repeat code requests and count down the button
 * label. Every callback moves its work onto the UI thread with runOnUiThread before touching
 * dialogs or views.
 */
package com.dorvodex.arthour.activity

import android.view.View
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import kotlinx.android.synthetic.main.activity_reset_phone.*
import java.util.Timer
import java.util.TimerTask

class ResetPhoneActivity : BaseActivity() {
    /**
     * Holds the code typed into auth_et, read again on every submit tap.
     */
    private var auth: String? = null
    /**
     * Set true when a code has been sent, which makes getVerify return early. The timer thread
     * sets it back to false and the UI thread reads it.
     */
    var codeSent = false
    /**
     * Seconds shown on auth_btn, decremented on the timer's background thread.
     */
    var secondsLeft = 0
    /**
     * Kept so that onDestroy can stop ticks that would otherwise post label updates after the
     * screen is gone.
     */
    var countdownTimer: Timer? = null
    private var phone: String? = null

    override fun initViews() {
        setContentView(R.layout.activity_reset_phone)
        title_tv.text = "设置手机号"
    }

    override fun onDestroy() {
        countdownTimer?.cancel()
        super.onDestroy()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.auth_btn -> {
                phone = phone_et.text.toString()
                // Rejects, for example, "1381234567" (10 digits) and "23812345678" (does not start
                // with 1).
                if (phone == null || phone!!.length != 11 || !phone!!.startsWith("1")) {
                    showMessage("请输入正确的手机号")
                } else {
                    getVerify()
                }
            }
            R.id.submit_btn -> {
                auth = auth_et.text.toString()
                phone = phone_et.text.toString()
                // The code is checked before the phone, so an empty code shows the code prompt
                // even when the phone is also invalid.
                if (auth == null || auth!!.isEmpty()) {
                    showMessage("请输入验证码")
                } else {
                    if (phone == null || phone!!.length != 11 || !phone!!.startsWith("1")) {
                        showMessage("请输入正确的手机号")
                    } else {
                        showProgressDialog(false)
                        Api.resetPhone(phone!!, auth!!, object : Cback<BaseEntity> {
                            override fun onSuccess(data: BaseEntity) {
                                runOnUiThread {
                                    dialogCancel()
                                    // RESULT_OK is returned only after the server accepts the
                                    // number and code.
                                    setResult(RESULT_OK)
                                    finish()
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
            }
        }
    }

    private fun getVerify() {
        // Further taps during the countdown send no new request.
        if (codeSent) {
            return
        }
        showProgressDialog(false)
        Api.getSms(phone!!, "changePhone", object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    codeSent = true
                    // With a 1000 ms delay and period, the label goes from 59 down to 0 over 60 s.
                    // One more tick, at about 61 s, clears codeSent, restores the label and cancels
                    // the timer.
                    secondsLeft = 60
                    val timer = Timer()
                    countdownTimer = timer
                    // Count down once per second, then re-enable the button
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // Runs off the UI thread, so view writes go through runOnUiThread. The
                            // first tick turns 60 into 59 and shows "已发送(59)".
                            if (secondsLeft > 0) {
                                secondsLeft--
                                runOnUiThread { auth_btn.text = "已发送(${secondsLeft})" }
                            } else {
                                codeSent = false
                                runOnUiThread { auth_btn.text = "获取验证码" }
                                // Ending the timer from inside its task stops further runs, and a
                                // later cancel from onDestroy has no effect.
                                timer.cancel()
                            }
                        }
                    }, 1000, 1000)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                // codeSent stays false here, so the user can request a code again right away.
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
}
