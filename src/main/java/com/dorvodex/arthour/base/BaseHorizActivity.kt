/*
 * Provides a base activity that, on creation, warns with a toast when offline, restores the stored
 * login user and request headers when the app holds no user, and only then calls the subclass's
 * initViews. After that, the subclass can use one shared progress dialog and the error helpers.
 * The error helpers turn server codes into toasts and, for login failures, clear the headers and
 * restart at LoginSelectActivity. Every resource lookup passes through AutoSizeCompat first.
 */
package com.dorvodex.arthour.base

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.bean.beans.LoginUser
import com.dorvodex.arthour.dialog.MyProgressDialog
import com.dorvodex.arthour.net.OkHttpKit
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.NetUtils
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.util.T
import java.util.Locale
import java.util.Timer
import me.jessyan.autosize.AutoSizeCompat

abstract class BaseHorizActivity : AppCompatActivity() {
    protected var savedInstanceState: Bundle? = null
    lateinit var context: Context
        protected set
    private var dialog: MyProgressDialog? = null
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        context = this
        if (!NetUtils.isConnected(context)) {
            showNetOut()
        }
        // Restoring runs only when the in-memory user is empty. It parses the JSON kept under
        // "user" back into LoginUser, and it rebuilds the headers only if none are loaded yet.
        if (MyApplication.loginUser == null) {
            AutoSizeCompat.autoConvertDensity(super.getResources(), 432f, false)
            val json = SPUtils.get(context, "user", "") as String
            if (json.isNotEmpty()) {
                MyApplication.loginUser = Gson().fromJson(json, LoginUser::class.java)
                if (OkHttpKit.myHeaders.isEmpty()) {
                    CommonUtils.loadHeader(MyApplication.appContext)
                }
            }
        }
        // This is called last so that subclass setup already sees context and any restored user.
        initViews()
    }

    protected abstract fun initViews()

    abstract fun clickButton(v: View)

    fun dialogCancel() {
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
    }

    /**
     * Any dialog still held is cancelled before a new one is created, so the activity never keeps
     * more than one reference.
     */
    fun showProgressDialog(cancelable: Boolean) {
        if (timer != null) {
            timer!!.cancel()
        }
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
        dialog = MyProgressDialog.createDialog(context, cancelable)
    }

    /**
     * Null or empty messages are dropped without a toast.
     */
    protected fun showMessage(msg: String?) {
        if (msg != null && msg.isNotEmpty()) {
            T.showShort(context, msg)
        }
    }

    /**
     * Branch order matters: a null msg is checked first, so even code 4001 with no message only
     * shows the generic network text. For example, code 500 with "Failed to connect to host" is
     * lowercased and matches the connect-failure text, while any other text is shown as it is.
     */
    fun showErrMsg(code: Int, msg: String?) {
        if (msg == null) {
            showMessage("网络连接异常")
        } else if (code == 100 && msg == "dr:unknown error occurred") {
            showMessage("网络连接异常")
            CommonUtils.clearHeader(MyApplication.appContext)
            // These flags start a new task and clear the old one, so the back button cannot return
            // to screens of the dropped session.
            context.startActivity(Intent(context, LoginSelectActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } else if (code == 0 || code == 1) {
            showMessage("网络连接异常")
        } else if (code == 4001) {
            // 游客身份不提示登录
            if (!MyApplication.isGuest) {
                showMessage("请登录")
                CommonUtils.clearHeader(MyApplication.appContext)
                context.startActivity(Intent(context, LoginSelectActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        } else {
            val message = msg.lowercase(Locale.getDefault())
            if (message.contains("failed to connect to")) {
                showMessage("连接服务器失败，请重试")
            } else {
                showMessage(msg)
            }
        }
    }

    private fun showNetOut() {
        T.showShort(context, "无法连接到网络")
    }

    /**
     * Density is adjusted on every lookup, not only in onCreate, so resources read at any later
     * time get the same treatment.
     */
    override fun getResources(): Resources {
        AutoSizeCompat.autoConvertDensity(super.getResources(), 432f, false)
        return super.getResources()
    }
}
