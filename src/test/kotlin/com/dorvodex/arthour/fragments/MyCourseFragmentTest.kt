package com.dorvodex.arthour.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.activity.QualityBookActivity
import com.dorvodex.arthour.activity.StudyMenuSpecialActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11: my courses (我的课程), the last page of the course tab. */
@RunWith(RobolectricTestRunner::class)
class MyCourseFragmentTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun myCourses(): Pair<MainActivity, View> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        a.findViewById<View>(R.id.course_btn).performClick()
        Host.settle()
        return a to a.supportFragmentManager.fragments.first { it is MyCourseFragment }.view!!
    }

    private fun progress(phone: String, bookId: String, finished: Boolean, last: String, daysAgo: Int) {
        val b = Host.server.books[bookId]!!
        Host.server.user(phone).bookProgress[bookId] = JsonObject().apply {
            addProperty("id", "bp-$bookId"); addProperty("bookId", bookId); addProperty("bookName", b["bookName"].asString)
            addProperty("bookImage", b["bookBigImage"].asString); addProperty("isFinished", finished)
            addProperty("lastCourseName", last); addProperty("modifyDate", System.currentTimeMillis() - daysAgo * 86400000L)
        }
    }

    @Test
    fun studyingAndFinishedBooksAreListedWithTheirProgress() {
        progress("13800000001", "b201", true, "竖的写法", 5)
        progress("13800000001", "b301", false, "春季第1讲", 1)
        progress("13800000001", "b202", false, "上下结构", 3)
        Host.login("13800000001")
        val (a, v) = myCourses()
        val studying = v.findViewById<ListView>(R.id.list_stu)
        val rows = (0 until studying.adapter.count).map { studying.adapter.getView(it, null, studying) }
        assertEquals(listOf("上次学到《春季第1讲》", "上次学到《第2课 十 人》"), rows.map { it.findViewById<TextView>(R.id.cn_tv).text.toString() })
        rows[0].performClick()
        Host.settle()
        val study = shadowOf(a).nextStartedActivity
        assertEquals(StudyMenuSpecialActivity::class.java.name, study.component!!.className)
        assertEquals(listOf("b301", false), listOf(study.getStringExtra("bookId"), study.getBooleanExtra("isTry", true)))

        val finished = v.findViewById<ViewGroup>(R.id.list_end)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.end).visibility)
        assertEquals(listOf("硬笔基础·笔画篇"), Host.texts(finished as View))
        finished.getChildAt(0).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(listOf(BookDetailActivity::class.java.name, "b201"), listOf(detail.component!!.className, detail.getStringExtra("bookId")))

        val recommended = v.findViewById<ViewPager>(R.id.ad_img_viewpager)
        assertEquals(4, recommended.adapter!!.count)
        assertTrue(recommended.height > 0)
        recommended.getChildAt(0).performClick()
        assertEquals("b101", shadowOf(a).nextStartedActivity.getStringExtra("bookId"))
        v.findViewById<View>(R.id.tuijian).findViewById<View>(R.id.more_layout).performClick()
        assertEquals(QualityBookActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun nothingStudiedShowsAPlaceholderThatLeadsToTheCatalogue() {
        Host.login("13800000002")
        val (a, v) = myCourses()
        val pager = a.findViewById<ViewPager>(R.id.mvp)
        pager.currentItem = 1
        assertEquals(View.GONE, v.findViewById<View>(R.id.end).visibility)
        val studying = v.findViewById<ListView>(R.id.list_stu)
        val placeholder = studying.adapter.getView(0, null, studying)
        assertEquals(listOf(1, View.INVISIBLE), listOf(studying.adapter.count, placeholder.findViewById<View>(R.id.cn_tv).visibility))
        placeholder.performClick()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun guestsGetTheOverlay() {
        MyApplication.isGuest = true
        val overlay = myCourses().second.findViewById<View>(R.id.nologin_layout)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(overlay.isClickable)
    }
}
