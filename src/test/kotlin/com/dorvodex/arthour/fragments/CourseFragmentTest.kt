/*
 * Checks the course tab of MainActivity against Host.server. courseTab logs in, builds the main
 * screen and taps the course button, and page finds one of the tab pager's fragments among the
 * child fragments. The catalogue tests compare list titles, the purchase ticker, and which screen
 * and book each tap starts. opened gives the started screen's simple name with its bookId, offline
 * and isTry extras. The my-courses test writes book progress for the first user before the screen
 * opens, then checks the studying rows, the finished books and the recommended pager.
 */
package com.dorvodex.arthour.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.MainActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The course tab: J07 its catalogue page (全部课程, PrimarySchoolFragment), J11 my courses (我的课程, MyCourseFragment). */
@RunWith(RobolectricTestRunner::class)
class CourseFragmentTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun courseTab(phone: String): MainActivity {
        Host.login(phone)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Settles after setup and again after the tab click, so the tab's requests answer before
        // any page is read.
        Host.settle()
        a.findViewById<View>(R.id.course_btn).performClick()
        Host.settle()
        return a
    }

    /** A page of the course tab's pager, kept in the tab's own fragment manager. */
    private fun page(a: MainActivity, c: Class<*>) = a.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { c.isInstance(it) }.view!!

    private fun tabs(a: MainActivity) = Host.texts(a.findViewById<View>(R.id.tablayout) as View)

    /**
     * Each row of the list is expected to hold a title_tv.
     */
    private fun titles(list: ViewGroup) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title_tv).text.toString() }

    /** Clicks, and answers the started screen's simple name, its "bookId", "offline" and "isTry". */
    private fun opened(a: MainActivity, click: View): List<Any?> {
        click.performClick()
        Host.settle()
        val i = shadowOf(a).nextStartedActivity
        // isTry defaults to true and offline to false, so an expected false for isTry proves the
        // extra was set.
        return listOf(i.component!!.className.substringAfterLast('.'), i.getStringExtra("bookId"), i.getBooleanExtra("offline", false), i.getBooleanExtra("isTry", true))
    }

    @Test
    fun schoolUserSeesHomeworkTabAndTheCatalogueFromTheServer() {
        val a = courseTab("13800000001")
        // The school user gets the homework tab in the middle.
        assertEquals(listOf("全部课程", "作业本", "我的课程"), tabs(a))
        val v = page(a, PrimarySchoolFragment::class.java)
        assertEquals(listOf("一年级上册·同步写字", "一年级上册·拓展练习", "一年级下册·同步写字"), titles(v.findViewById(R.id.sync_list)))
        assertEquals(listOf("硬笔基础·笔画篇", "硬笔基础·结构篇"), titles(v.findViewById(R.id.async_list)))
        assertEquals(listOf("线下班·春季课", "线下班·暑期课"), titles(v.findViewById(R.id.offline_list)))
        val ticker = v.findViewById<ViewPager>(R.id.vvp)
        // Four ticker entries, the first showing a purchase message.
        assertEquals(4, ticker.adapter!!.count)
        assertEquals("小明购买了线下班·春季课", Host.texts(ticker as View).first())

        // Grade 5 (u1): the big sync cover is that grade's first normal book.
        assertEquals(listOf("BookDetailActivity", "b103"), opened(a, v.findViewById(R.id.sync)).take(2))
        // The second offline row opens book b302.
        assertEquals(listOf("BookDetailActivity", "b302"), opened(a, v.findViewById<ViewGroup>(R.id.offline_list).getChildAt(1)).take(2))
        // Each section's more link opens a list screen with no bookId. Only the offline one sets
        // offline to true.
        val more = { id: Int -> opened(a, v.findViewById<View>(id).findViewById(R.id.more_layout)).take(3) }
        assertEquals(listOf("CourseSyncListActivity", null, false), more(R.id.sync_title))
        assertEquals(listOf("CourseSpecialListActivity", null, false), more(R.id.async_title))
        assertEquals(listOf("CourseSpecialListActivity", null, true), more(R.id.offline_title))
    }

    @Test
    fun userWithoutSchoolHasNoHomeworkTabAndGetsTheFirstGradeCover() {
        val a = courseTab("13800000002")
        // Without a school, only two tabs.
        assertEquals(listOf("全部课程", "我的课程"), tabs(a))
        val v = page(a, PrimarySchoolFragment::class.java)
        // For this user the cover opens book b101.
        assertEquals("b101", opened(a, v.findViewById(R.id.sync))[1])
        assertEquals(listOf("小红购买了硬笔基础·笔画篇"), Host.texts(v.findViewById<View>(R.id.vvp) as View))

        // 我的课程 with nothing studied: a placeholder that leads back to the catalogue.
        a.findViewById<ViewGroup>(R.id.tablayout).getChildAt(1).performClick()
        // mvp is the tab pager, and tapping tab 1 moved it to the my-courses page.
        val pager = a.findViewById<ViewPager>(R.id.mvp)
        assertEquals(1, pager.currentItem)
        val mine = page(a, MyCourseFragment::class.java)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.end).visibility)
        val studying = mine.findViewById<ListView>(R.id.list_stu)
        // Asks the adapter for row 0 directly instead of reading laid-out children.
        val placeholder = studying.adapter.getView(0, null, studying)
        // A single placeholder row, with its progress text hidden.
        assertEquals(listOf(1, View.INVISIBLE), listOf(studying.adapter.count, placeholder.findViewById<View>(R.id.cn_tv).visibility))
        placeholder.performClick()
        // Tapping the placeholder switches the pager back to page 0, the catalogue.
        assertEquals(0, pager.currentItem)
    }

    /** Book progress of u1 on the server, as its study records leave it. */
    private fun progress(bookId: String, finished: Boolean, last: String, daysAgo: Int) {
        Host.server.user("13800000001").bookProgress[bookId] = JsonObject().apply {
            addProperty("bookId", bookId); addProperty("bookName", Host.server.books[bookId]!!["bookName"].asString)
            addProperty("isFinished", finished); addProperty("lastCourseName", last)
            // modifyDate is daysAgo days before now. One day is 86400000 ms, so 3 days sets it
            // 259200000 ms back.
            addProperty("modifyDate", System.currentTimeMillis() - daysAgo * 86400000L)
        }
    }

    @Test
    fun myCoursesListStudyingAndFinishedBooksWithTheirProgress() {
        // b201 is finished, and b301 and b202 are in progress from one and three days ago.
        progress("b201", true, "竖的写法", 5)
        progress("b301", false, "春季第1讲", 1)
        progress("b202", false, "上下结构", 3)
        // The progress is written before the screen opens, so the page's first request gets it.
        val a = courseTab("13800000001")
        val v = page(a, MyCourseFragment::class.java)
        val studying = v.findViewById<ListView>(R.id.list_stu)
        val rows = (0 until studying.adapter.count).map { studying.adapter.getView(it, null, studying) }
        // At most two of the three in progress, newest first (b101 from the seed).
        assertEquals(listOf("上次学到《春季第1讲》", "上次学到《第2课 十 人》"), rows.map { it.findViewById<TextView>(R.id.cn_tv).text.toString() })
        // The newest book in progress, b301, opens its special study menu with offline and isTry
        // both false.
        assertEquals(listOf("StudyMenuSpecialActivity", "b301", false, false), opened(a, rows[0]))

        val finished = v.findViewById<ViewGroup>(R.id.list_end)
        assertEquals(listOf("硬笔基础·笔画篇"), Host.texts(finished as View))
        // The finished book opens its book detail.
        assertEquals(listOf("BookDetailActivity", "b201"), opened(a, finished.getChildAt(0)).take(2))

        val recommended = v.findViewById<ViewPager>(R.id.ad_img_viewpager)
        assertEquals(4, recommended.adapter!!.count)
        // A height above zero shows the recommended pager was laid out with a size.
        assertTrue(recommended.height > 0)
        // The first recommended page opens book b101.
        assertEquals("b101", opened(a, recommended.getChildAt(0))[1])
        assertEquals("QualityBookActivity", opened(a, v.findViewById<View>(R.id.tuijian).findViewById(R.id.more_layout))[0])
    }
}
