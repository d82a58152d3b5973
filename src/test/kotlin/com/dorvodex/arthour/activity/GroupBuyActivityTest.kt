/*
 * Covers group buying against Host.server. fromDetail opens the book detail and taps its group
 * button, so GroupBuyActivity gets the intent the app itself sends, and build creates later
 * screens from the intents they start. join types a code and submits it, choose taps a row of the
 * payment dialog shown under the empty tag, and groupOrders reads the user's orders whose kind
 * starts with "group". No payment completes, so each test checks the unpaid order and the group's
 * status on the server, then the screens built from that data.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.entity.InitialEntity
import com.dorvodex.arthour.fragments.GroupedFragment
import com.dorvodex.arthour.fragments.GroupingCancelFragment
import com.dorvodex.arthour.fragments.GroupingFragment
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J10: join a group buy with a code, open one, my group buys in three tabs (payments stay unpaid). */
@RunWith(RobolectricTestRunner::class)
class GroupBuyActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    /** The intent BookDetailActivity's group button sends for [bookId]. */
    private fun fromDetail(bookId: String): Intent {
        // Settles after setup so the detail is loaded before the group button is tapped.
        val detail = Robolectric.buildActivity(BookDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BookDetailActivity::class.java).putExtra("bookId", bookId)).setup().get()
        Host.settle()
        detail.findViewById<View>(R.id.group_layout).performClick()
        return shadowOf(detail).nextStartedActivity
    }

    /**
     * Unlike fromDetail, this does not settle; callers settle themselves where a screen's requests
     * must have answered.
     */
    private fun <T : Activity> build(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i).setup().get()

    private fun join(a: GroupBuyActivity, code: String) {
        a.findViewById<EditText>(R.id.code_et).setText(code)
        a.findViewById<View>(R.id.cbtn).performClick()
        Host.settle()
    }

    /**
     * Settles first so the dialog's posted fragment transaction has run before the row is looked
     * up.
     */
    private fun choose(a: Activity, row: Int) {
        Host.settle()
        (a.fragmentManager.findFragmentByTag("") as DialogFragment).dialog!!.findViewById<View>(row).performClick()
        Host.settle()
    }

    private fun groupOrders(phone: String) = Host.server.ordersOf(phone).filter { it["kind"].asString.startsWith("group") }

    @Test
    fun joiningWithAFourCharacterCodeMakesAnUnpaidJoinOrder() {
        Host.login("13800000002")
        val a = build(GroupBuyActivity::class.java, fromDetail("b102"))
        join(a, "k7p2")
        choose(a, R.id.alipay_layout)
        // Alipay answers on its own thread, so the toast is polled for up to 20 seconds, settling
        // on each pass.
        val end = System.currentTimeMillis() + 20000
        while (ShadowToast.getTextOfLatestToast() != "支付失败" && System.currentTimeMillis() < end) Host.settle()
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        val o = groupOrders("13800000002").last()
        // The join order records group g2 for code k7p2, and the group stays InProgress because
        // the payment never went through.
        assertEquals(listOf("group_join", "g2", "alipay", "unpaid"), listOf("kind", "groupId", "payType", "status").map { o[it].asString })
        assertEquals("InProgress", Host.server.groups["g2"]!!["status"].asString)
    }

    @Test
    fun shortOrUnknownCodesAndGroupsOnABoughtBookAreRefused() {
        Host.login("13800000001")
        val a = build(GroupBuyActivity::class.java, fromDetail("b101"))
        // A three-character code is refused on the screen, before any payment dialog.
        join(a, "AB1")
        assertEquals("请输入4位拼团码", ShadowToast.getTextOfLatestToast())
        // A four-character code that no group has passes the length check and reaches the payment
        // dialog; the server then refuses it, and no unpaid order is left for this user.
        join(a, "ZZZZ")
        choose(a, R.id.wepay_layout)
        assertEquals("拼团码不存在", ShadowToast.getTextOfLatestToast())
        assertTrue(groupOrders("13800000001").none { it["status"].asString == "unpaid" })
        a.findViewById<View>(R.id.func_tv).performClick()
        val op = build(GroupOperationActivity::class.java, shadowOf(a).nextStartedActivity)
        // Opening a group on b101, which this user has bought, is refused with a toast.
        op.findViewById<View>(R.id.pay_tv).performClick()
        assertEquals("请检查是否已购买", ShadowToast.getTextOfLatestToast())
        op.findViewById<View>(R.id.close_iv).performClick()
        a.findViewById<View>(R.id.back_ll).performClick()
        // Both screens must be finishing: the operation screen through its close button and the
        // group screen through its back button.
        assertTrue(op.isFinishing && a.isFinishing)
    }

    @Test
    fun openingAGroupMakesAnUnpaidOrderThatMyGroupBuysListsAsUndone() {
        Host.login("13800000002")
        val buy = build(GroupBuyActivity::class.java, fromDetail("b104"))
        buy.findViewById<View>(R.id.func_tv).performClick()
        val op = build(GroupOperationActivity::class.java, shadowOf(buy).nextStartedActivity)
        // The operation screen shows b104's name, its group price and its original price.
        assertEquals(listOf("一年级上册·拓展练习", "￥39", "原价:59"),
            listOf(R.id.bname_tv, R.id.price_tv, R.id.origin_price).map { op.findViewById<TextView>(it).text.toString() })
        op.findViewById<View>(R.id.pay_tv).performClick()
        choose(op, R.id.wepay_layout)
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())
        val o = groupOrders("13800000002").last()
        assertEquals(listOf("group_open", "weixin", "unpaid"), listOf("kind", "payType", "status").map { o[it].asString })
        // The open order names the new group, which the server keeps as Unpaid.
        assertEquals("Unpaid", Host.server.groups[o["groupId"].asString]!!["status"].asString)

        val mine = build(MyGroupingActivity::class.java, Intent())
        Host.settle()
        // Each tab is found as the first fragment of its class, and its rows are built through the
        // list adapter to read their book names; the newly opened unpaid group on b104 shows in
        // the third tab.
        val lists = listOf(GroupingFragment::class.java, GroupedFragment::class.java, GroupingCancelFragment::class.java).map { c ->
            val lv = mine.supportFragmentManager.fragments.first { c.isInstance(it) }.view!!.findViewById<ListView>(R.id.listv)
            (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv).findViewById<TextView>(R.id.bname_tv).text.toString() }
        }
        assertEquals(listOf(listOf("一年级上册·同步写字"), listOf("硬笔基础·笔画篇"), listOf("一年级上册·拓展练习")), lists)
    }

    @Test
    fun groupJoinedScreenIntroducesTheClassTeacher() {
        Host.login("13800000001")
        // Host.fresh clears MyApplication.initialData, so it is fetched and stored here before
        // building the screen that reads the teacher's texts from it.
        Api.getInitialData(object : Cback<InitialEntity> {
            override fun onSuccess(data: InitialEntity) { MyApplication.initialData = data.data }
            override fun onErr(errCode: Int, errorDesc: String) = throw AssertionError(errorDesc)
        })
        Host.settle()
        val a = build(GroupJoinSucceedActivity::class.java, Intent().putExtra("method", "group"))
        assertEquals("拼团成功", a.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals("小明你好，我是你的班主任老师周老师，从今天我带你飞。", a.findViewById<TextView>(R.id.teacher_tv).text.toString())
        assertEquals("arthour-zhou", a.findViewById<TextView>(R.id.wx_tv).text.toString())
        a.findViewById<View>(R.id.close_iv).performClick()
        // Closing the screen leaves result code 1.
        assertEquals(1, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }
}
