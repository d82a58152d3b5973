package com.dorvodex.arthour.fragments

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.CourseSpecialListActivity
import com.dorvodex.arthour.activity.CourseSyncListActivity
import com.dorvodex.arthour.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J07: the course tab and its catalogue page (全部课程). */
@RunWith(RobolectricTestRunner::class)
class CourseFragmentTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun courseTab(phone: String): MainActivity {
        Host.login(phone)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        a.findViewById<View>(R.id.course_btn).performClick()
        Host.settle()
        return a
    }

    private fun tabs(a: MainActivity) = Host.texts(a.findViewById<View>(R.id.tablayout) as View)

    private fun catalogue(a: MainActivity) = a.supportFragmentManager.fragments.first { it is PrimarySchoolFragment }.view!!

    private fun titles(list: View) = (0 until (list as ViewGroup).childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title_tv).text.toString() }

    private fun opened(a: MainActivity, click: View): Intent {
        click.performClick()
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun schoolUserSeesHomeworkTabAndTheCatalogueFromTheServer() {
        val a = courseTab("13800000001")
        assertEquals(listOf("全部课程", "作业本", "我的课程"), tabs(a))
        val v = catalogue(a)
        assertEquals(listOf("一年级上册·同步写字", "一年级上册·拓展练习", "一年级下册·同步写字"), titles(v.findViewById(R.id.sync_list)))
        assertEquals(listOf("硬笔基础·笔画篇", "硬笔基础·结构篇"), titles(v.findViewById(R.id.async_list)))
        assertEquals(listOf("线下班·春季课", "线下班·暑期课"), titles(v.findViewById(R.id.offline_list)))
        val ticker = v.findViewById<ViewPager>(R.id.vvp)
        assertEquals(4, ticker.adapter!!.count)
        assertEquals("小明购买了线下班·春季课", Host.texts(ticker as View).first())

        // Grade 5 (u1): the big sync cover is that grade's first normal book.
        assertEquals("b103", opened(a, v.findViewById(R.id.sync)).getStringExtra("bookId"))
        assertEquals("b201", opened(a, v.findViewById(R.id.async)).getStringExtra("bookId"))
        val book = opened(a, (v.findViewById<ViewGroup>(R.id.offline_list)).getChildAt(1))
        assertEquals(BookDetailActivity::class.java.name, book.component!!.className)
        assertEquals("b302", book.getStringExtra("bookId"))

        val more = { id: Int -> opened(a, v.findViewById<View>(id).findViewById(R.id.more_layout)) }
        assertEquals(CourseSyncListActivity::class.java.name, more(R.id.sync_title).component!!.className)
        val special = more(R.id.async_title)
        assertEquals(listOf(CourseSpecialListActivity::class.java.name, false), listOf(special.component!!.className, special.getBooleanExtra("offline", false)))
        assertEquals(true, more(R.id.offline_title).getBooleanExtra("offline", false))
    }

    @Test
    fun userWithoutSchoolHasNoHomeworkTabAndGetsTheFirstGradeCover() {
        val a = courseTab("13800000002")
        assertEquals(listOf("全部课程", "我的课程"), tabs(a))
        val v = catalogue(a)
        assertEquals("b101", opened(a, v.findViewById(R.id.sync)).getStringExtra("bookId"))
        assertEquals(listOf("小红购买了硬笔基础·笔画篇"), Host.texts(v.findViewById<View>(R.id.vvp) as View))
        a.findViewById<ViewGroup>(R.id.tablayout).getChildAt(1).performClick()
        Host.settle()
        assertEquals(1, a.findViewById<ViewPager>(R.id.mvp).currentItem)
    }
}
