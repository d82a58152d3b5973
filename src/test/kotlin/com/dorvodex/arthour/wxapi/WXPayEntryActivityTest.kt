/*
 * Plays WeChat's pay reply into WXPayEntryActivity as the WeChat SDK hands it to an app, then
 * checks what the book, recharge and group-buy screens do with a paid or cancelled reply. Each
 * test logs a phone number in on Host's server, opens a screen and picks WeChat pay in the payment
 * dialog. When the payment should succeed, the test marks that user's newest order paid before the
 * reply arrives, so anything the screen reloads afterwards already sees it paid. Robolectric
 * records started activities instead of opening them, so each next screen is built by hand from
 * the recorded intent.
 */
package com.dorvodex.arthour.wxapi

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.GroupBuyActivity
import com.dorvodex.arthour.activity.GroupOperationActivity
import com.dorvodex.arthour.activity.MyCoinsActivity
import com.dorvodex.arthour.activity.StaticWebActivity
import com.dorvodex.arthour.net.Constants
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J43: payment results. Only these tests make a payment answer paid (WeChat's reply) and mark the order paid on the server. */
@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
    }

    /**
     * setup() takes the activity through create, start and resume; Host.settle is called before it
     * is handed back, as after every step below that may start work.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent()) = Robolectric.buildActivity(c, i).setup().get().also { Host.settle() }

    /**
     * Settles first so the dialog shown by the last click exists under its tag (empty for the book
     * and group dialogs, pcd for recharge). It then clicks one of the dialog's rows by id and
     * settles again so the click's work has finished.
     */
    private fun choose(a: Activity, tag: String, row: Int) {
        Host.settle()
        (a.fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.findViewById<View>(row).performClick()
        Host.settle()
    }

    /** WeChat hands its pay reply to WXPayEntryActivity as it does on a phone. */
    private fun wechatReplies(errCode: Int) {
        val b = Bundle()
        PayResp().apply { this.errCode = errCode }.toBundle(b)
        // The SDK's handleIntent accepts an incoming reply only when it carries this token extra,
        // as WeChat's own replies do.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(ctx, MMessageActV2.Args().apply {
            targetPkgName = ctx.packageName; targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp"; bundle = b
        })
        val entry = open(WXPayEntryActivity::class.java, shadowOf(ctx).nextStartedActivity)
        // The entry screen has to close itself once it has passed the reply on.
        assertTrue(entry.isFinishing)
    }

    /** GroupBuyActivity as BookDetailActivity's group button opens it. */
    private fun groupBuy(bookId: String): GroupBuyActivity {
        val detail = open(BookDetailActivity::class.java, Intent().putExtra("bookId", bookId))
        // Going through the detail screen's group button gives GroupBuyActivity the extras that
        // screen puts on its intent.
        detail.findViewById<View>(R.id.group_layout).performClick()
        return open(GroupBuyActivity::class.java, shadowOf(detail).nextStartedActivity)
    }

    /**
     * The user's newest order, taken to be the one the payment dialog just created.
     */
    private fun lastOrder(phone: String) = Host.server.ordersOf(phone).last()["id"].asString

    @Test
    fun wechatPaidReplyShowsTheSuccessPageAndTheBookAsBought() {
        Host.login("13800000002")
        val a = open(BookDetailActivity::class.java, Intent().putExtra("bookId", "b102"))
        a.findViewById<View>(R.id.origin_tv).performClick()
        choose(a, "", R.id.wepay_layout)
        Host.server.pay(lastOrder("13800000002"))
        wechatReplies(BaseResp.ErrCode.ERR_OK)
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast())
        val page = shadowOf(a).nextStartedActivityForResult
        assertEquals(StaticWebActivity::class.java.name, page.intent.component!!.className)
        assertEquals(listOf("购买成功", Constants.buySucceed), listOf(page.intent.getStringExtra("title"), page.intent.getStringExtra("url")))
        // Coming back from the success page, even by cancel, has the detail screen reload the book
        // as bought.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        Host.settle()
        assertEquals("已购买", a.findViewById<TextView>(R.id.buy).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nogroup_layout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.groupbuying_layout).visibility)
        a.findViewById<View>(R.id.buy).performClick()
        // The default here is true, so the extra must be present and false: a bought book is no
        // longer opened as a trial.
        assertEquals(false, shadowOf(a).nextStartedActivity.getBooleanExtra("isTry", true))
    }

    @Test
    fun wechatCancelledReplyIsAFailureAndNothingIsBought() {
        Host.login("13800000002")
        val a = open(BookDetailActivity::class.java, Intent().putExtra("bookId", "b102"))
        a.findViewById<View>(R.id.origin_tv).performClick()
        choose(a, "", R.id.wepay_layout)
        // No server payment is made, so the order the dialog created must stay unpaid.
        wechatReplies(BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("unpaid", Host.server.ordersOf("13800000002").last()["status"].asString)
    }

    @Test
    fun paidRechargeReloadsTheBalance() {
        Host.login("13800000001")
        val a = open(MyCoinsActivity::class.java)
        a.findViewById<View>(R.id.recharge_btn).performClick()
        choose(a, "pcd", R.id.wepay_layout)
        Host.server.pay(lastOrder("13800000001"))
        wechatReplies(BaseResp.ErrCode.ERR_OK)
        assertEquals("160", a.findViewById<TextView>(R.id.balance_tv).text.toString())
    }

    @Test
    fun paidGroupOpenShowsTheGroupCardAndPaidJoinTheSuccessPage() {
        Host.login("13800000002")
        val buy = groupBuy("b104")
        buy.findViewById<View>(R.id.func_tv).performClick()
        val op = open(GroupOperationActivity::class.java, shadowOf(buy).nextStartedActivity)
        op.findViewById<View>(R.id.pay_tv).performClick()
        choose(op, "", R.id.wepay_layout)
        // pay answers with the paid order, whose groupId names the group that opening it created.
        val opened = Host.server.pay(lastOrder("13800000002"))
        wechatReplies(BaseResp.ErrCode.ERR_OK)
        val code = Host.server.groups[opened["groupId"].asString]!!["code"].asString
        val card = op.fragmentManager.findFragmentByTag("gbd") as DialogFragment
        assertEquals(code, card.dialog!!.findViewById<TextView>(R.id.code_tv).text.toString())
        // The card dialog shows the server's join code, and the operation screen reports RESULT_OK
        // to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(op).resultCode)

        // A second user joins the same group with that code; the first user's group stays on the
        // server across the login.
        Host.login("13800000001")
        val join = groupBuy("b104")
        join.findViewById<EditText>(R.id.code_et).setText(code)
        join.findViewById<View>(R.id.cbtn).performClick()
        choose(join, "", R.id.wepay_layout)
        Host.server.pay(lastOrder("13800000001"))
        wechatReplies(BaseResp.ErrCode.ERR_OK)
        assertEquals("拼团成功", shadowOf(join).nextStartedActivity.getStringExtra("title"))
        assertTrue(join.isFinishing)
        assertEquals("Success", Host.server.groups[opened["groupId"].asString]!!["status"].asString)
    }
}
