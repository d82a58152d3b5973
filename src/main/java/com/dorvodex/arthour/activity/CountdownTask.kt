package com.dorvodex.arthour.activity

import android.widget.Button
import com.dorvodex.arthour.R
import java.util.TimerTask

/**
 * This runs on the Timer thread. Button text is posted with runOnUiThread, but secondsLeft and codeSent are
 * changed from this thread.
 */
class CountdownTask(private val activity: PassWordActivity): TimerTask() {
    override fun run() {
        if (activity.secondsLeft > 0) {
            activity.secondsLeft --
            activity.runOnUiThread {
                activity.findViewById<Button>(R.id.auth_btn).text = "已发送(${activity.secondsLeft})"
            }
        } else {
            activity.codeSent = false
            // stop ticking so a later countdown is not decremented twice
            cancel()
            activity.runOnUiThread {
                activity.findViewById<Button>(R.id.auth_btn).text = "获取验证码"
            }
        }
    }
}
