/*
 * A base activity for screens that follow login. onCreate records state and context, asks for dark
 * status-bar icons, and warns when offline. It then restores MyApplication.loginUser from the
 * stored "user" JSON if memory holds no user, and only after that calls initViews. Status-bar work
 * goes through reflective window flags when the build.prop version check passes and through native
 * flags otherwise. onResume acts on the global isNeedLogout flag, getResources re-applies AutoSize
 * density on every call, and the dialog and error helpers match the pre-login base, except that
 * code 4001 is ignored for guests.
 */
package com.dorvodex.arthour.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.hardware.camera2.CameraAccessException
import android.os.Build
import android.os.Bundle
import android.os.Environment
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
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.Timer
import me.jessyan.autosize.AutoSizeCompat

abstract class BaseActivity : AppCompatActivity() {
    private var dialog: MyProgressDialog? = null
    private var timer: Timer? = null
    lateinit var context: Context
        protected set
    protected var savedInstanceState: Bundle? = null

    protected abstract fun initViews()

    /**
     * Overrides may throw CameraAccessException; the annotation also declares it to Java callers.
     */
    @Throws(CameraAccessException::class)
    abstract fun clickButton(v: View)

    /**
     * 小米
     */
    fun MIUISetStatusBarLightMode(activity: Activity, dark: Boolean): Boolean {
        // Stays false unless the reflective setExtraFlags call completes; any exception before
        // that point leaves it false.
        var result = false
        val window = activity.window
        if (window != null) {
            val clazz: Class<*> = window.javaClass
            try {
                var darkModeFlag = 0
                // Looked up by name; where the class does not exist, the exception is swallowed by
                // the catch below and false is returned.
                @SuppressLint("PrivateApi") val layoutParams =
                    Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                // The field is read as a static, so the object passed to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams)
                val setExtraFlags =
                    clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                if (dark) {    //状态栏亮色且黑色字体
                    // When dark is true, the flag is passed as both arguments; when dark is false,
                    // 0 is passed with the flag, which the existing comment marks as clearing the
                    // dark text.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag)
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag)//清除黑色字体
                }
                result = true

                //MIUI 7 及以上同时设置系统的状态栏标志
                if (Build.VERSION.SDK_INT >= 23) {
                    if (isMiUIV7OrAbove()) {
                        if (dark) {
                            // Plain assignment replaces every visibility flag already set on the
                            // decor view instead of adding to them.
                            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        } else {
                            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        }
                    }
                }
            } catch (e: Exception) {

            }

        }
        return result
    }

    /**
     * Reads build.prop from the system root on each call. A code of "4" or more gives true and "3"
     * gives false, while a missing property, a missing file or a non-numeric value gives false.
     */
    private fun isMiUIV6OrAbove(): Boolean {
        try {
            val properties = Properties()
            FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { properties.load(it) }
            val uiCode = properties.getProperty("ro.miui.ui.version.code", null)
            if (uiCode != null) {
                return uiCode.toInt() >= 4
            }
        } catch (e: Exception) {
            return false
        }

        return false
    }

    /**
     * Same check with a threshold of 5, for example "5" is true and "4" is false; the file is read
     * again on each call.
     */
    private fun isMiUIV7OrAbove(): Boolean {
        try {
            val properties = Properties()
            FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { properties.load(it) }
            val uiCode = properties.getProperty("ro.miui.ui.version.code", null)
            if (uiCode != null) {
                return uiCode.toInt() >= 5
            }
        } catch (e: Exception) {
            return false
        }

        return false
    }

    private fun setAndroidNativeLightStatusBar(activity: Activity, dark: Boolean) {
        // The result of MIUISetStatusBarLightMode is ignored, so the native path is not tried when
        // this check passes.
        if (isMiUIV6OrAbove()) {
            MIUISetStatusBarLightMode(activity, dark)
        } else {
            //已经提供了原生的实现方式
            setNative(activity, dark)
        }
    }

    @SuppressLint("InlinedApi")
    private fun setNative(activity: Activity, dark: Boolean) {
        // Assignment replaces the existing flags, so dark=false also clears LIGHT_STATUS_BAR.
        val decorView = activity.window.decorView
        if (dark) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        context = this
        // Always requests dark status-bar content, before the subclass builds its views.
        setAndroidNativeLightStatusBar(this, true)


        if (!NetUtils.isConnected(context)) {
            showNetOut()
        }

        if (MyApplication.loginUser == null) {
            AutoSizeCompat.autoConvertDensityOfGlobal(super.getResources())
            // SPUtils.get returns an untyped value that is cast to String; with the "" default, a
            // missing entry skips the restore.
            val json = SPUtils.get(context, "user", "") as String
            //自动登录
            if (!json.isEmpty()) {
                MyApplication.loginUser = Gson().fromJson(json, LoginUser::class.java)
                // Headers are loaded only when OkHttpKit holds none, so existing headers are not
                // reloaded.
                if (OkHttpKit.myHeaders.isEmpty()) {
                    CommonUtils.loadHeader(MyApplication.appContext)
                }
            }

        }

        // Runs after the user restore, so subclasses can read MyApplication.loginUser in
        // initViews.
        initViews()

    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared after starting login, so the next onResume does not redirect again.
        if (MyApplication.isNeedLogout) {
            CommonUtils.clearHeader(context)
            startActivity(Intent(context, LoginSelectActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            MyApplication.isNeedLogout = false
        }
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
        if (dialog != null) {
            dialog!!.cancel()
            dialog = null
        }
        dialog = MyProgressDialog.createDialog(context, cancelable)
    }

    /**
     * Public here, unlike the protected copy in ActivityBeforeLogin, so other objects holding the
     * activity can call it.
     */
    fun showMessage(msg: String?) {
        if (msg != null && msg.isNotEmpty()) {
            T.showShort(context, msg)
        }
    }

    /**
     * Each resource lookup re-applies AutoSize's global density before returning, so any resources
     * read through this activity get the adjusted values.
     */
    override fun getResources(): Resources {
        AutoSizeCompat.autoConvertDensityOfGlobal(super.getResources())
        return super.getResources()
    }

    //通用错误码，统一弹出提示语或进入登录页
    fun showErrMsg(code: Int, msg: String?) {
        if (msg == null) {
            showMessage("网络连接异常")
            return
        }
        when {
            code == 100 && msg == "dr:unknown error occurred" -> {
                showMessage("网络连接异常")
                CommonUtils.clearHeader(MyApplication.appContext)
                startActivity(
                    Intent(context, LoginSelectActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            }
            code == 0 || code == 1
            ->
                showMessage("网络连接异常")
            // For guests, 4001 is ignored: no message is shown and no navigation happens.
            code == 4001 ->
                if (!MyApplication.isGuest) {
                    showMessage("请登录")
                    CommonUtils.clearHeader(MyApplication.appContext)
                    startActivity(
                        Intent(context, LoginSelectActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            else -> {
                // Lowercased so the match is case-insensitive; any other text is shown exactly as
                // the server sent it.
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
