/*
 * A base activity for screens shown before login. In onCreate it records the saved state and
 * itself as context, warns if there is no network, and then hands off to the subclass's initViews.
 * Subclasses use showProgressDialog and dialogCancel so that only one progress dialog is held at a
 * time. They use showErrMsg to turn a server code and message into a short user message, and for
 * session-ending codes it also clears headers and restarts the task at LoginSelectActivity.
 */
package com.dorvodex.arthour.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.dialog.MyProgressDialog
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.NetUtils
import com.dorvodex.arthour.util.T
import java.util.Timer

abstract class ActivityBeforeLogin : AppCompatActivity() {

    private var dialog: MyProgressDialog? = null
    private var timer: Timer? = null
    /**
     * Assigned in onCreate before initViews, so subclasses can use it there; reading it before
     * onCreate throws, because it is lateinit.
     */
    lateinit var context: Context
        protected set
    protected var savedInstanceState: Bundle? = null

    protected abstract fun initViews()

    abstract fun clickButton(v: View)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        context = this
        // The offline check only warns; initViews still runs either way.
        if (!NetUtils.isConnected(context)) {
            showNetOut()
        }
        initViews()

    }




    fun dialogCancel() {
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
    }

    fun showProgressDialog(cancelable: Boolean) {
        if (timer != null) {
            timer!!.cancel()
        }
        // The previous dialog is cancelled first, so two calls in a row never leave the first
        // dialog referenced.
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
        dialog = MyProgressDialog.createDialog(context, cancelable)
    }

    protected fun showMessage(msg: String?) {
        // Null or empty messages are dropped silently.
        if (msg != null && msg.isNotEmpty()) {
            T.showShort(context, msg)
        }
    }

    //通用错误码，统一弹出提示语或进入登录页
    fun showErrMsg(code: Int, msg: String?) {
        // A null message always gives the network-error text, whatever the code.
        if (msg == null) {
            showMessage("网络连接异常")
            return
        }
        when {
            // Code 100 matches only with this exact text; code 100 with any other message falls to
            // the else branch and shows that message.
            code == 100 && msg == "dr:unknown error occurred" -> {
                showMessage("网络连接异常")
                CommonUtils.clearHeader(MyApplication.appContext)
                // CLEAR_TASK together with NEW_TASK removes the current task, so Back cannot
                // return to this screen.
                startActivity(Intent(context, LoginSelectActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            code == 0 || code == 1 -> showMessage("网络连接异常")
            code == 4001 -> {
                showMessage("请登录")
                CommonUtils.clearHeader(MyApplication.appContext)
                startActivity(Intent(context, LoginSelectActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> {
                // Lowercasing makes the match case-insensitive, so "Failed To Connect To host"
                // takes the retry branch.
                val message = msg.toLowerCase()
                if (message.contains("failed to connect to")) {
                    showMessage("连接服务器失败，请重试")
                } else {
                    showMessage(msg)
                }
            }
        }
    }

    private fun showNetOut() {
        T.showShort(context, "无法连接到网络")
    }

}
