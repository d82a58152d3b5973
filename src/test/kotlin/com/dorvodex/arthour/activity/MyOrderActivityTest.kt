/*
 * Robolectric tests read the order screen's three tabs: course orders, character orders and the
 * shop's web page. rows and list find a tab's ListView by fragment class. rows and recycled call
 * the adapter's getView directly, so the checks cover binding without a laid-out list. Character
 * orders can fill in after course orders, so the tests poll until that list has rows. The last two
 * tests bind one row into another row's view to check that fields missing from the server data
 * come out empty rather than carried over.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.CourseWords.strokes
import com.dorvodex.arthour.fragments.OrderListCourseFragment
import com.dorvodex.arthour.fragments.OrderListHanzFragment
import com.dorvodex.arthour.fragments.OrderListShopFragment
import com.dorvodex.arthour.net.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J28: my orders, one tab each for courses, characters and the shop. */
@RunWith(RobolectricTestRunner::class)
class MyOrderActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun rows(a: MyOrderActivity, c: Class<*>, vararg ids: Int): List<List<String>> {
        val lv = a.supportFragmentManager.fragments.first { c.isInstance(it) }.view!!.findViewById<ListView>(R.id.listv)
        // A missing adapter counts as zero rows, so the polling loops can call this before the
        // list is filled.
        return (0 until (lv.adapter?.count ?: 0)).map { p ->
            val v = lv.adapter.getView(p, null, lv)
            ids.map { v.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun boughtCoursesCharactersAndTheShopPageAreListedPerTab() {
        Host.login("13800000001")
        val a = Robolectric.buildActivity(MyOrderActivity::class.java).setup().get()
        Host.settle()
        val courses = rows(a, OrderListCourseFragment::class.java, R.id.cname_tv, R.id.order_id, R.id.payway_tv, R.id.price_tv)
        assertEquals(listOf(listOf("线下班·春季课", "bb3", "支付宝", "￥1200"), listOf("硬笔基础·笔画篇", "bb2", "微信", "￥29"),
            listOf("一年级上册·同步写字", "bb1", "支付宝", "￥99"), listOf("一年级上册·拓展练习", "bb4", "微信", "￥59")), courses)
        // Settles until the character list has a row or 30 seconds pass.
        val end = System.currentTimeMillis() + 30000
        while (rows(a, OrderListHanzFragment::class.java).isEmpty() && System.currentTimeMillis() < end) Host.settle()
        assertEquals(listOf(listOf("wo1", "10")), rows(a, OrderListHanzFragment::class.java, R.id.identify_tv, R.id.price_tv))

        val tabs = a.findViewById<ViewGroup>(R.id.tablayout)
        // Child 2 of the tab layout is the shop tab.
        tabs.getChildAt(2).performClick()
        Host.settle()
        val shop = a.supportFragmentManager.fragments.first { it is OrderListShopFragment }
        val url = shadowOf(shop.view!!.findViewById<WebView>(R.id.web)).lastLoadedUrl
        // The URL is passed as the assert message so a failure shows it. The phone must appear as
        // its own query parameter.
        assertTrue(url, url.startsWith(Constants.shopOrderURL) && url.contains("&phone=13800000001&"))

        val list = a.supportFragmentManager.fragments.first { it is OrderListCourseFragment }.view!!.findViewById<ListView>(R.id.listv)
        // Row 2 is order bb1, whose cover opens book b101.
        list.adapter.getView(2, null, list).findViewById<View>(R.id.cover_riv).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("b101", detail.getStringExtra("bookId"))
    }

    private fun list(a: MyOrderActivity, c: Class<*>) = a.supportFragmentManager.fragments.first { c.isInstance(it) }.view!!.findViewById<ListView>(R.id.listv)

    /** Row [p] bound into the view of row 0, as the list recycles it. */
    private fun recycled(lv: ListView, p: Int) = lv.adapter.getView(p, lv.adapter.getView(0, null, lv), lv)

    @Test
    fun aRecycledCourseRowShowsNoDateOfTheRowBefore() {
        Host.login("13800000001")
        // With validDate removed from bb4, row 3 must show an empty end date and not the date
        // bound for row 0.
        Host.server.user("13800000001").boughtBooks.first { it["id"].asString == "bb4" }.remove("validDate")
        val a = Robolectric.buildActivity(MyOrderActivity::class.java).setup().get()
        Host.settle()
        val row = recycled(list(a, OrderListCourseFragment::class.java), 3)
        assertEquals(listOf("bb4", ""), listOf(R.id.order_id, R.id.end_tv).map { row.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aRecycledCharacterRowShowsNoCharacterOfTheRowBefore() {
        Host.login("13800000001")
        val u1 = Host.server.user("13800000001")
        // The copy gets the id wo2 and has no wordName, so its recycled row must draw zero
        // strokes.
        u1.boughtWords.add(u1.boughtWords[0].deepCopy().apply { addProperty("id", "wo2"); remove("wordName") })
        val a = Robolectric.buildActivity(MyOrderActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 30000
        // Waits up to 30 seconds for both character orders to arrive.
        while ((list(a, OrderListHanzFragment::class.java).adapter?.count ?: 0) < 2 && System.currentTimeMillis() < end) Host.settle()
        val row = recycled(list(a, OrderListHanzFragment::class.java), 1)
        assertEquals(listOf("wo2", 0), listOf(row.findViewById<TextView>(R.id.identify_tv).text.toString(), strokes(row.findViewById(R.id.hanzv))))
    }
}
