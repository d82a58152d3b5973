/*
 * Robolectric tests check the coin screen's balance, its recharge tiers, the recharge orders and
 * the coin bill for user 13800000001. recharge opens the payment dialog tagged pcd and taps one
 * payment row, and the server's order list then shows what each tap created. The orders stay
 * unpaid, so the server balance is still 100 after both attempts.
 */
package com.dorvodex.arthour.activity

import android.app.DialogFragment
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J26: coin balance, recharge tiers and orders (payment unpaid), coin bill. */
@RunWith(RobolectricTestRunner::class)
class MyCoinsActivityTest {
    @Before
    fun server() {
        Host.fresh()
        Host.login("13800000001")
    }

    private fun open() = Robolectric.buildActivity(MyCoinsActivity::class.java).setup().get().also { Host.settle() }

    private fun recharge(a: MyCoinsActivity, row: Int) {
        a.findViewById<View>(R.id.recharge_btn).performClick()
        Host.settle()
        (a.fragmentManager.findFragmentByTag("pcd") as DialogFragment).dialog!!.findViewById<View>(row).performClick()
        Host.settle()
    }

    @Test
    fun balanceAndTiersShownAndTheChosenTierMakesUnpaidRechargeOrders() {
        val a = open()
        assertEquals("100", a.findViewById<TextView>(R.id.balance_tv).text.toString())
        val menu = a.findViewById<RecyclerView>(R.id.menu_list)
        // Measuring and laying out gives the RecyclerView children to read; without a layout pass
        // it holds none.
        menu.measure(0, 0); menu.layout(0, 0, 1080, 1000)
        val rows = (0 until menu.childCount).map { Host.texts(menu.getChildAt(it)) }
        assertEquals(listOf(listOf("60", "妙币", "6", "元"), listOf("300", "妙币", "30", "元", "+赠送20妙币"),
            listOf("680", "妙币", "68", "元", "+赠送70妙币")), rows)
        // Row 1 is the 300-coin tier at 30 yuan with 20 bonus coins, so each order expects 300 +
        // 20 = 320 coins at a price of 30.0.
        menu.getChildAt(1).performClick()
        recharge(a, R.id.alipay_layout)
        recharge(a, R.id.wepay_layout)
        // The weixin order is still recorded on the server even though the toast says the WeChat
        // client is not installed.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())
        val orders = Host.server.ordersOf("13800000001").filter { it["kind"].asString == "recharge" }
        assertEquals(listOf("alipay", "weixin"), orders.map { it["payType"].asString })
        assertTrue(orders.all { it["coins"].asInt == 320 && it["price"].asDouble == 30.0 && it["status"].asString == "unpaid" })
        assertEquals(100, Host.server.user("13800000001").coins)
    }

    @Test
    fun billListsCoinRecordsNewestFirst() {
        val coins = open()
        coins.findViewById<View>(R.id.bill_layout).performClick()
        val i: Intent = shadowOf(coins).nextStartedActivity
        val bill = Robolectric.buildActivity(BillActivity::class.java, i).setup().get()
        Host.settle()
        val list = bill.findViewById<ListView>(R.id.common_list)
        // Rows are built straight from the adapter with getView, without laying out the list.
        val rows = (0 until list.adapter.count).map { p ->
            val v = list.adapter.getView(p, null, list)
            listOf(R.id.type_tv, R.id.modify_tv, R.id.balance_tv).map { v.findViewById<TextView>(it).text.toString() }
        }
        // Newest first, the balances trace back as 50 after the gift, 50 + 60 = 110 after the
        // recharge, and 110 - 10 = 100 after the purchase.
        assertEquals(listOf(listOf("购买字", "-10", "100"), listOf("充值", "+60", "110"), listOf("系统赠送", "+50", "50")), rows)
        bill.findViewById<View>(R.id.back_ll).performClick()
        assertTrue(bill.isFinishing)
    }
}
