/*
 * A base for support-library fragments. onCreateView stores the inflater, lets initViews assign v
 * and returns it. Progress-dialog and message helpers go through the host activity and do nothing
 * when the fragment is detached. showErrMsg maps server codes to messages or a restart at login,
 * with fewer special cases than the activity versions.
 */
package com.dorvodex.arthour.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.dialog.MyProgressDialog
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.T
import java.util.Timer

abstract class BaseFragment public constructor(): Fragment() {
    /**
     * Protected, so subclasses can reach the current dialog directly.
     */
    protected var dialog: MyProgressDialog? = null
    private var timer: Timer? = null

    protected lateinit var v: View
    protected lateinit var inflater: LayoutInflater
    protected abstract fun initViews()

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?): View? {
        this.inflater = inflater
        // The container is not stored, so subclasses inflate v without a parent; v must be
        // assigned here before it is returned.
        initViews()
        return v
    }

    protected fun showProgressDialog(cancelable: Boolean) {
        // When the fragment is detached, nothing is shown and any existing dialog is kept.
        if (getActivity() == null) {
            return
        }
        if (timer != null) {
            timer!!.cancel()
        }
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
        dialog = MyProgressDialog.createDialog(getActivity()!!, cancelable)
    }

    fun dialogCancel() {
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
    }

    //通用错误码，统一弹出提示语或进入登录页
    fun showErrMsg(code : Int, msg : String) {
        when (code) {
            // Any other code-100 text is shown as is; unlike the activities, there is no "failed
            // to connect to" rewrite and code 1 is not treated as a network error.
            100 ->
                if (msg == "dr:unknown error occurred") {
                    showMessage("网络连接异常")
                    CommonUtils.clearHeader(MyApplication.appContext)
                    // Login navigation is skipped when there is no host activity, but the headers
                    // have already been cleared.
                    if (getActivity()!= null)
                        getActivity()!!.startActivity(
                            Intent(getContext(), LoginSelectActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                } else showMessage(msg)
            4001 ->
                if (!MyApplication.isGuest) {
                    showMessage("请登录")
                    CommonUtils.clearHeader(MyApplication.appContext)
                    getActivity()?.startActivity(
                        Intent(getContext(), LoginSelectActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                }

            0 ->
                showMessage("网络连接异常")

            else -> showMessage(msg)
        }
    }

    fun showMessage(msg: String) {
        // A fragment no longer attached has no context: the message is dropped.
        T.showShort(getContext() ?: return, msg)
    }
}
