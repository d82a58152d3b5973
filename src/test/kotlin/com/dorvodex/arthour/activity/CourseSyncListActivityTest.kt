/*
 * Reads the course list screens row by row. shown builds each row through the list adapter's
 * getView and records the screen's title, then each row's price text. tap clicks such a row and
 * returns the bookId of the detail screen it starts. pushUp scrolls to the last row and feeds an
 * upward drag to SuperSwipeRefreshLayout, which makes the sync list ask the server for its next
 * page.
 */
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

/** J08: the course lists (同步课程, 专题课程, 线下课程, 精品课程) from the server. */
@RunWith(RobolectricTestRunner::class)
class CourseSyncListActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent()) = Robolectric.buildActivity(c, i).setup().get().also { Host.settle() }

    private fun list(a: Activity) = a.findViewById<ListView>(R.id.common_list)

    /** Title, then each row's prices: "price/group price" for a group-buy book, else the one price. */
    private fun shown(a: Activity) = listOf(a.findViewById<TextView>(R.id.title_tv).text.toString()) + (0 until list(a).adapter.count).map { p ->
        val v = list(a).adapter.getView(p, null, list(a))
        // A group-buy row shows both_layout with two prices; any other row is read from price1_tv
        // alone.
        val both = v.findViewById<View>(R.id.both_layout).visibility == View.VISIBLE
        (if (both) listOf(R.id.price_tv, R.id.group_tv) else listOf(R.id.price1_tv)).joinToString("/") { v.findViewById<TextView>(it).text }
    }

    private fun tap(a: Activity, p: Int): String {
        // The click goes to a freshly built row view, so it relies on the click listener that
        // getView sets on the row itself.
        list(a).adapter.getView(p, null, list(a)).performClick()
        return shadowOf(a).nextStartedActivity.getStringExtra("bookId")!!
    }

    /** At the list's end, pushes it up past the footer and lets go, as a finger does for "load more". */
    private fun pushUp(a: Activity) {
        list(a).setSelection(list(a).adapter.count - 1)
        Host.settle()
        val s = a.findViewById<SuperSwipeRefreshLayout>(R.id.common_swipe)
        // The events go straight to the swipe layout: a finger goes down at y 2000, moves up to
        // 1900 and then to 1000, and lifts there, an upward pull of 1000 pixels while the list
        // shows its last row.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 2000f, MotionEvent.ACTION_MOVE to 1900f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f))
            s.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        Host.settle()
    }

    @Test
    fun syncListPagesThroughTheServerAndOpensABook() {
        // Eight free copies of b103, b91 to b98, bring the sync list to twelve books; the first
        // page shows the four seeded rows and six copies, ten in all.
        for (i in 1..8) Host.server.books["b9$i"] = Host.server.books["b103"]!!.deepCopy().apply { addProperty("id", "b9$i"); addProperty("price", "0") }
        val a = open(CourseSyncListActivity::class.java)
        assertEquals(listOf("同步课程", "￥99/￥69", "￥59/￥39", "￥99/￥69", "￥109") + List(6) { "免费" }, shown(a))
        pushUp(a)
        // The second page adds the last two copies: the title plus twelve rows.
        assertEquals(13, shown(a).size)
        pushUp(a) // page 3 is empty: the list stays
        assertEquals(13, shown(a).size)
        // Row 1 is the second seeded book, b104.
        assertEquals("b104", tap(a, 1))
        a.findViewById<View>(R.id.back_ll).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun specialAndOfflineListsAskForTheirOwnType() {
        assertEquals(listOf("专题课程", "￥49/￥29", "￥59/￥39"), shown(open(CourseSpecialListActivity::class.java)))
        // The same screen with the extra "offline" set to true asks for the offline type and shows
        // a different title.
        val offline = open(CourseSpecialListActivity::class.java, Intent().putExtra("offline", true))
        assertEquals(listOf("线下课程", "￥1200", "￥1500"), shown(offline))
        assertEquals("b302", tap(offline, 1))
        offline.findViewById<View>(R.id.back_ll).performClick()
        assertTrue(offline.isFinishing)
    }

    @Test
    fun qualityListComesWholeAndBackCloses() {
        val a = open(QualityBookActivity::class.java)
        assertEquals(listOf("精品课程", "￥99/￥69", "￥49/￥29", "￥59/￥39", "￥99/￥69"), shown(a))
        assertEquals("b102", tap(a, 3))
        a.findViewById<View>(R.id.back_iv).performClick()
        assertTrue(a.isFinishing)
    }
}
