package com.dorvodex.arthour

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.LoginTokenEntity
import com.dorvodex.arthour.bean.entity.LoginUserEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** The host's part for tests: the stand-in server, and running the app's pool, looper and clock. */
object Host {
    val server: StandInServer by lazy { StandInServer.start() }

    /** The app's request pool (Api.threadPool). */
    val pool by lazy {
        Api::class.java.getDeclaredField("threadPool").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
    }

    /** A new start: the server's seed state, no stored session, no user in memory, the SDKs set up as at launch. */
    fun fresh() {
        server.reset()
        CommonUtils.clearHeader(RuntimeEnvironment.getApplication())
        MyApplication.isGuest = false
        MyApplication.initialData = null
        MyApplication.initConfig()
        // The views' animation clock is kept per thread from test to test; read once outside a frame, it starts again at
        // this test's clock, so that a scroll neither waits for the last test's time nor runs backwards to it.
        AnimationUtils.currentAnimationTimeMillis()
        // FileProvider keeps the folders of the first test's app; each test has new ones.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Signs [phone] in the way the app does: an SMS code, sms_login, the headers stored by CommonUtils.setHeader, and
     * the user fetched and stored under "user" as HomePageFragment does.
     */
    fun login(phone: String) {
        val ctx = RuntimeEnvironment.getApplication()
        Api.getSms(phone, "smsLogin", ignore())
        settle()
        Api.loginSms(phone, server.lastSmsCode(phone), object : Cback<LoginTokenEntity> {
            override fun onSuccess(data: LoginTokenEntity) = CommonUtils.setHeader(data.data!!)
            override fun onErr(errCode: Int, errorDesc: String) = throw AssertionError(errorDesc)
        })
        settle()
        Api.getUserInfo(object : Cback<LoginUserEntity> {
            override fun onSuccess(data: LoginUserEntity) {
                MyApplication.loginUser = data.data
                SPUtils.put(ctx, "user", data.data.toString())
            }
            override fun onErr(errCode: Int, errorDesc: String) = throw AssertionError(errorDesc)
        })
        settle()
    }

    fun <T> ignore() = object : Cback<T> {
        override fun onSuccess(data: T) {}
        override fun onErr(errCode: Int, errorDesc: String) {}
    }

    /** Lets the requests finish and their callbacks run, until nothing is left (or [millis] of clock pass). */
    fun settle(millis: Long = 0) {
        repeat(30) {
            val end = System.currentTimeMillis() + 15000
            while (pool.activeCount > 0 && System.currentTimeMillis() < end) Thread.sleep(5)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            settle()
        }
    }

    /** Every text shown on the activity's screen, in view order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val out = ArrayList<String>()
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
        return out
    }

    /** One line per view: its class, id and text, indented by depth. */
    fun describe(view: View, depth: Int = 0): String {
        val sb = StringBuilder("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) sb.append(" #").append(runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString()))
        if (view.visibility != View.VISIBLE) sb.append(" (hidden)")
        if (view is TextView && view.text.isNotEmpty()) sb.append(" \"").append(view.text).append('"')
        sb.append('\n')
        if (view is ViewGroup && view.visibility == View.VISIBLE) for (i in 0 until view.childCount) sb.append(describe(view.getChildAt(i), depth + 1))
        return sb.toString()
    }
}
