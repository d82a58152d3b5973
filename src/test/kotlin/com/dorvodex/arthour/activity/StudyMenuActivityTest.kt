/*
 * Opens StudyMenuActivity for book b101 with extras such as BookDetailActivity would pass, as user
 * 13800000001, and checks counts, units, courses and finished marks. course finds a cell by its
 * visible name and returns the cname_tv match's parent, which the tests tap. A tap starts
 * StudySelectActivity only after a delay, so the tests settle 400 ms. The second test shows that a
 * second tap in that delay replaces the first. It also shows that progress set on the server
 * appears once the activity is restarted.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.net.Api
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J12: the course map of a normal book, as BookDetailActivity.study opens it. */
@RunWith(RobolectricTestRunner::class)
class StudyMenuActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    /** The course cell named [name]: its root view (the one that takes taps). */
    private fun course(a: StudyMenuActivity, name: String): View {
        val found = ArrayList<View>()
        // findViewsWithText matches any view whose text contains name, ignoring case, so the
        // result is narrowed to cname_tv.
        a.window.decorView.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        return found.first { it.id == R.id.cname_tv }.parent as View
    }

    @Test
    fun boughtBookShowsUnitsCoursesAndProgressAndOpensTheTappedCourse() {
        Host.login("13800000001")
        val i = Intent(RuntimeEnvironment.getApplication(), StudyMenuActivity::class.java).putExtra("bookId", "b101")
            .putExtra("type", "normal").putExtra("isTry", false).putExtra("bookName", "一年级上册·同步写字")
        val menu = Robolectric.buildActivity(StudyMenuActivity::class.java, i).setup().get()
        Host.settle()
        // The header shows the purchase state, the course count (3) and the finished count (1).
        assertEquals("已购买", menu.findViewById<TextView>(R.id.debug_tv).text)
        assertEquals("3课", menu.findViewById<TextView>(R.id.c_tv).text)
        assertEquals("1", menu.findViewById<TextView>(R.id.fin_tv).text)
        val texts = Host.texts(menu)
        // The slice runs from 第1单元 to 第3课: each unit shows two lines, number then name, followed
        // by its courses in order.
        assertEquals(listOf("第1单元", "第一单元", "第1课 一 二 三", "第2课 十 人", "第2单元", "第二单元", "第3课 大 口 日"),
            texts.subList(texts.indexOf("第1单元"), texts.indexOf("第3课 大 口 日") + 1))
        val fin = listOf("第1课 一 二 三", "第2课 十 人", "第3课 大 口 日").map { course(menu, it).findViewById<View>(R.id.fin_iv).visibility }
        // Only the first course carries the finished mark, matching fin_tv's 1.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), fin)

        course(menu, "第3课 大 口 日").performClick()
        Host.settle(400)
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(StudySelectActivity::class.java.name, next.component!!.className)
        // The next screen gets the course id and name, the book name and type, bookSize equal to
        // the 3 courses, and isTry false.
        assertEquals(listOf("c1013", "第3课 大 口 日", "一年级上册·同步写字", "normal"),
            listOf("courseId", "courseName", "bookName", "type").map { next.getStringExtra(it) })
        assertEquals(3, next.getIntExtra("bookSize", 0))
        assertEquals(false, next.getBooleanExtra("isTry", true))
    }

    @Test
    fun aSecondTapDuringTheGrowthOpensOnlyTheSecondCourseAndAFirstFinishShowsOnReturn() {
        Host.login("13800000001")
        val i = Intent(RuntimeEnvironment.getApplication(), StudyMenuActivity::class.java).putExtra("bookId", "b101")
            .putExtra("type", "normal").putExtra("isTry", false).putExtra("bookName", "一年级上册·同步写字")
        val c = Robolectric.buildActivity(StudyMenuActivity::class.java, i).setup()
        val menu = c.get()
        // The longer settle lets the list lay out before the two quick taps.
        Host.settle(1000)
        course(menu, "第1课 一 二 三").performClick()
        course(menu, "第3课 大 口 日").performClick()
        Host.settle(400)
        // Drains every started intent: only c1013 appears, so the first tap's pending open was
        // dropped.
        assertEquals(listOf("c1013"), generateSequence { shadowOf(menu).nextStartedActivity }.map { it.getStringExtra("courseId") }.toList())

        // Marks c1013 finished on the server directly, outside the screen.
        Api.setProgressCourse("c1013", true, false, Host.ignore())
        Host.settle()
        // After the round trip through stop and restart, fin_tv counts the earlier finished course
        // plus c1013, giving 2.
        c.pause().stop().restart().start().resume()
        Host.settle(100)
        assertEquals("2", menu.findViewById<TextView>(R.id.fin_tv).text)
        assertEquals(View.VISIBLE, course(menu, "第3课 大 口 日").findViewById<View>(R.id.fin_iv).visibility)
    }
}
