/*
 * Drives sign-in step by step: phone registration from the welcome screen, SMS login, and WeChat
 * login with phone binding. Each flow ends on InputAuthMsgActivity, where the code is read from
 * the server. next() consumes the intent a screen started, asserts its target class and builds
 * that screen with it, which chains the flow. A login is confirmed by reading the stored
 * "jsonToken" and resolving its token in the server's sessions. WeChat replies come from
 * wechatReply and are handed to WXEntryActivity. Every built controller goes into opened and is
 * destroyed in reverse order after each test.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.LoginToken
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.wxapi.WXEntryActivity
import com.google.gson.Gson
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * J02 register by phone, J03 log in by SMS, J04 WeChat login and phone binding: the sign-in screens, all ending on
 * InputAuthMsgActivity with the SMS code that the stand-in server sent.
 */
@RunWith(RobolectricTestRunner::class)
class InputAuthMsgActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Keeps every controller built through open(), in build order, for teardown.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun server() {
        Host.fresh()
        MyApplication.initConfig() // as LauncherActivity does on every start (it makes the WeChat API object)
    }

    /** Screens that listen for WeChat's broadcast stay registered with the app-wide LocalBroadcastManager until destroyed. */
    @After
    fun close() {
        // runCatching lets the remaining screens be destroyed even if one destroy throws.
        opened.reversed().forEach { runCatching { it.destroy() } }
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().get()

    /** The screen that [from] started last, built with the intent it sent. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Consumes the intent, so a second call needs a newly started activity.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        Host.settle()
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun enterCode(a: InputAuthMsgActivity, code: String) {
        // Types one character per box; for example, "0427" becomes "0", "4", "2", "7". A code
        // shorter than 4 characters makes substring throw.
        listOf(R.id.et1, R.id.et2, R.id.et3, R.id.et4).forEachIndexed { i, id -> type(a, id, code.substring(i, i + 1)) }
        click(a, R.id.confirm_tv)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The phone of the user whose session the app stored. */
    private fun storedSessionPhone(): String {
        val token = Gson().fromJson(SPUtils.get(ctx, "jsonToken", "") as String, LoginToken::class.java).token
        // The !! fails the test if the stored token is not a live server session.
        return Host.server.sessions[token]!!.user.phone
    }

    private fun wechatReplies(code: String) {
        // WXEntryActivity must finish as soon as it has passed the reply on.
        assertTrue(open(WXEntryActivity::class.java, wechatReply(code)).isFinishing)
        Host.settle()
    }

    @Test
    fun registersByPhoneFromWelcome() {
        val welcome = open(WelcomeActivity::class.java)
        val picker = welcome.findViewById<RecyclerView>(R.id.recycler_v)
        // 50 dp is converted to pixels with rounding; for example, density 1.0 gives 50 and
        // density 1.5 gives 75.
        assertEquals((50 * welcome.resources.displayMetrics.density + 0.5f).toInt(), picker.getChildAt(0).layoutParams.height) // a row's own 50dp
        picker.smoothScrollToPosition(2)
        // Gives the smooth scroll 3 s of clock time to settle before start is pressed.
        Host.settle(3000)
        click(welcome, R.id.start_tv)

        val pre = next(welcome, PreRegisterActivity::class.java)
        // An empty nickname is refused with a toast before anything is started.
        click(pre, R.id.next_tv)
        assertEquals("请输入昵称", toast())
        type(pre, R.id.input_et, "小红")
        click(pre, R.id.next_tv)

        val select = next(pre, RegisterSelectActivity::class.java)
        click(select, R.id.phone_layout)
        // Without the agreement box ticked, choosing phone registration only shows a toast.
        // select_layout ticks the box.
        assertTrue(toast().startsWith("请阅读并同意"))
        click(select, R.id.select_layout)
        click(select, R.id.phone_layout)

        val phone = next(select, PhoneRegisterActivity::class.java)
        // A 10-digit number is rejected as invalid.
        type(phone, R.id.input_et, "1390000000")
        click(phone, R.id.send_tv)
        assertEquals("请输入合法手机号", toast())
        type(phone, R.id.input_et, "13900000009")
        click(phone, R.id.send_tv)

        val auth = next(phone, InputAuthMsgActivity::class.java)
        assertEquals("已发送至13900000009", auth.findViewById<TextView>(R.id.tips_tv).text.toString())
        val code = Host.server.lastSmsCode("13900000009")
        // Builds a wrong code by adding 1 and wrapping at 10000, then padding to 4 digits. For
        // example, "0427" becomes "0428" and "9999" becomes "0000", so it always differs from the
        // real code.
        enterCode(auth, String.format("%04d", (code.toInt() + 1) % 10000))
        assertEquals("验证码错误", toast())
        enterCode(auth, code)

        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        val user = Host.server.user("13900000009")
        assertEquals("小红", user.nickName)
        assertEquals(5, user.grade)
        assertEquals("北京市朝阳区", user.address)
        // The stored session has to belong to the newly registered number.
        assertEquals("13900000009", storedSessionPhone())
    }

    @Test
    fun logsInBySmsAfterTheAgreement() {
        val select = open(LoginSelectActivity::class.java)
        click(select, R.id.phone_tv)
        assertTrue(toast().startsWith("请阅读并同意"))
        click(select, R.id.select_iv)
        click(select, R.id.phone_tv)

        val pre = next(select, PreSmsLoginActivity::class.java)
        assertEquals("短信验证登录", pre.findViewById<TextView>(R.id.title1_tv).text.toString())
        type(pre, R.id.input_et, "13800000002")
        click(pre, R.id.send_tv)
        val auth = next(pre, InputAuthMsgActivity::class.java)
        enterCode(auth, Host.server.lastSmsCode("13800000002"))

        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertEquals("13800000002", storedSessionPhone())
    }

    @Test
    fun wechatReplyLogsInABoundUserAndBindsAPhoneForANewOne() {
        val login = open(LoginSelectActivity::class.java)
        click(login, R.id.select_iv)
        // WeChat is not installed, so this tap only shows a toast; the test then sends the reply
        // directly.
        click(login, R.id.wechat_tv)
        assertEquals("您还未安装微信客户端", toast())
        // The code "wx-xiaoming" is bound to the existing user 13800000001.
        wechatReplies("wx-xiaoming")
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("13800000001", storedSessionPhone())
        // The unbound code "wx-new" is refused with a registration prompt.
        wechatReplies("wx-new")
        assertEquals("这个微信号还未绑定，请先去注册", toast())
        // The login screen is destroyed and removed from opened, so it does not also handle the
        // next reply while it is still registered for the broadcast.
        opened.removeAt(0).destroy()

        val select = open(RegisterSelectActivity::class.java,
            Intent(ctx, RegisterSelectActivity::class.java).putExtra("nickName", "小刚").putExtra("grade", 3))
        // On the register screen, the unbound reply leads to phone binding instead of the earlier
        // prompt.
        wechatReplies("wx-new")
        val pre = next(select, PreSmsLoginActivity::class.java)
        assertEquals("绑定手机号", pre.findViewById<TextView>(R.id.title1_tv).text.toString())
        type(pre, R.id.input_et, "13900000008")
        click(pre, R.id.send_tv)
        val auth = next(pre, InputAuthMsgActivity::class.java)
        enterCode(auth, Host.server.lastSmsCode("13900000008"))

        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        val user = Host.server.user("13900000008")
        assertEquals("wx-new", user.unionId)
        assertEquals("小刚", user.nickName)
        assertEquals(3, user.grade)
        // The new user receives a portrait.
        assertNotNull(user.portrait)
        assertEquals("13900000008", storedSessionPhone())
    }

    @Test
    fun aFailedWechatReplyClosesTheRelayScreen() {
        // An error reply with an empty code must still close the screen.
        assertTrue(open(WXEntryActivity::class.java, wechatReply("", BaseResp.ErrCode.ERR_SENT_FAILED)).isFinishing)
    }
}

/**
 * What the WeChat app sends back after the user agrees to log in: a SendAuth response with [code], in the intent form
 * that WXEntryActivity's IWXAPI.handleIntent checks (built by the SDK's own sender).
 */
internal fun wechatReply(code: String, err: Int = 0): Intent {
    // Packs a SendAuth response with the given code and error into a Bundle. MMessageActV2 then
    // sends it to this app's package with a content string that carries the app id. The intent it
    // starts is returned for the caller to give to WXEntryActivity.
    val ctx = RuntimeEnvironment.getApplication()
    val b = Bundle()
    SendAuth.Resp().apply { errCode = err; this.code = code; state = "diandi_wx_login" }.toBundle(b)
    // Adds the token key entry to the bundle next to the response.
    b.putString("wx_token_key", "com.tencent.mm.openapi.token")
    MMessageActV2.send(ctx, MMessageActV2.Args().apply {
        targetPkgName = ctx.packageName
        content = "weixin://sendresp?appid=" + Constants.wechat_id
        bundle = b
    })
    return shadowOf(ctx).nextStartedActivity
}
