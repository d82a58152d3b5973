package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J08: the course lists (同步课程, 专题课程, 线下课程, 精品课程), paged from the server. */
@RunWith(RobolectricTestRunner::class)
class CourseSyncListActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent()) = Robolectric.buildActivity(c, i).setup().get().also { Host.settle() }

    /** Each row's shown prices: both (price, group price) for a group-buy book, else the single price. */
    private fun rows(a: Activity): List<String> {
        val lv = a.findViewById<ListView>(R.id.common_list)
        return (0 until lv.adapter.count).map { p ->
            val v = lv.adapter.getView(p, null, lv)
            val ids = if (v.findViewById<View>(R.id.both_layout).visibility == View.VISIBLE) listOf(R.id.price_tv, R.id.group_tv) else listOf(R.id.price1_tv)
            ids.joinToString("/") { v.findViewById<TextView>(it).text }
        }
    }

    /** Pushes the list up past the footer and lets go, as a finger does for "load more". */
    private fun pushUp(a: Activity) {
        val lv = a.findViewById<ListView>(R.id.common_list)
        lv.setSelection(lv.adapter.count - 1) // at the list's end
        Host.settle()
        val s = a.findViewById<SuperSwipeRefreshLayout>(R.id.common_swipe)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 2000f, MotionEvent.ACTION_MOVE to 1900f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f))
            s.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        Host.settle()
    }

    @Test
    fun syncListPagesThroughTheServerAndOpensABook() {
        for (i in 1..8) Host.server.books["b9$i"] = Host.server.books["b103"]!!.deepCopy().apply { addProperty("id", "b9$i"); addProperty("price", "0") }
        val a = open(CourseSyncListActivity::class.java)
        assertEquals("同步课程", a.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(listOf("￥99/￥69", "￥59/￥39", "￥99/￥69", "￥109") + List(6) { "免费" }, rows(a))
        pushUp(a)
        assertEquals(12, rows(a).size)
        pushUp(a)
        assertEquals(12, rows(a).size)

        val lv = a.findViewById<ListView>(R.id.common_list)
        lv.adapter.getView(1, null, lv).performClick()
        assertEquals("b104", shadowOf(a).nextStartedActivity.getStringExtra("bookId"))
        a.findViewById<View>(R.id.back_ll).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun specialAndOfflineListsAskForTheirOwnType() {
        val special = open(CourseSpecialListActivity::class.java)
        assertEquals("专题课程", special.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(listOf("￥49/￥29", "￥59/￥39"), rows(special))
        val offline = open(CourseSpecialListActivity::class.java, Intent().putExtra("offline", true))
        assertEquals("线下课程", offline.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(listOf("￥1200", "￥1500"), rows(offline))
        val lv = offline.findViewById<ListView>(R.id.common_list)
        lv.adapter.getView(1, null, lv).performClick()
        assertEquals("b302", shadowOf(offline).nextStartedActivity.getStringExtra("bookId"))
        offline.findViewById<View>(R.id.back_ll).performClick()
        assertTrue(offline.isFinishing)
    }

    @Test
    fun qualityListComesWholeAndBackCloses() {
        val a = open(QualityBookActivity::class.java)
        assertEquals("精品课程", a.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(listOf("￥99/￥69", "￥49/￥29", "￥59/￥39", "￥99/￥69"), rows(a))
        pushUp(a)
        assertEquals(4, rows(a).size)
        val lv = a.findViewById<ListView>(R.id.common_list)
        lv.adapter.getView(3, null, lv).performClick()
        assertEquals("b102", shadowOf(a).nextStartedActivity.getStringExtra("bookId"))
        a.findViewById<View>(R.id.back_iv).performClick()
        assertTrue(a.isFinishing)
    }
}
