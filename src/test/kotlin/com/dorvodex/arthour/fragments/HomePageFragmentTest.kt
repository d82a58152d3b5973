package com.dorvodex.arthour.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.HanziSearchActivity
import com.dorvodex.arthour.activity.IntroActivity
import com.dorvodex.arthour.activity.InviteActivity
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.activity.MessageCenterActivity
import com.dorvodex.arthour.activity.QualityBookActivity
import com.dorvodex.arthour.activity.StudyMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J06: the home dashboard, the main shell's first tab. */
@RunWith(RobolectricTestRunner::class)
class HomePageFragmentTest {
    @Before
    fun server() {
        Host.fresh()
        MyApplication.notice = null
    }

    private fun home(): Pair<MainActivity, View> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        a.fragmentManager.findFragmentByTag("hd")?.let { (it as android.app.DialogFragment).dismiss() }
        return a to a.supportFragmentManager.findFragmentByTag("mtag_" + HomePageFragment::class.java.name)!!.view!!
    }

    private fun opened(a: MainActivity, click: View): android.content.Intent {
        click.performClick()
        Host.settle()
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun userBannersQualityBooksAndNoticeDotAreShownAndOpenTheirScreens() {
        Host.login("13800000001")
        val (a, v) = home()
        assertEquals("Hi,小明同学", v.findViewById<TextView>(R.id.name_tv).text.toString())
        assertEquals("4", v.findViewById<TextView>(R.id.flower_tv).text.toString())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tip_iv).visibility)

        val banners = v.findViewById<ViewPager>(R.id.ad_img_viewpager)
        assertEquals(2, banners.adapter!!.count)
        assertTrue(banners.height > 0)
        assertEquals("b101", opened(a, banners.getChildAt(0)).getStringExtra("bookId"))

        val books = v.findViewById<RecyclerView>(R.id.recycler_v)
        assertEquals(listOf("一年级上册·同步写字", "硬笔基础·笔画篇", "硬笔基础·结构篇", "一年级下册·同步写字"),
            (0 until books.childCount).map { books.getChildAt(it).findViewById<TextView>(R.id.bname_tv).text.toString() })
        val detail = opened(a, books.getChildAt(1))
        assertEquals(BookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("b201", detail.getStringExtra("bookId"))

        // u1 is studying b101, which is bought: the progress card opens its course map, not a trial.
        val study = opened(a, v.findViewById(R.id.zzz_layout))
        assertEquals(StudyMenuActivity::class.java.name, study.component!!.className)
        assertEquals(listOf("b101", false), listOf(study.getStringExtra("bookId"), study.getBooleanExtra("isTry", true)))

        assertEquals(QualityBookActivity::class.java.name, opened(a, v.findViewById(R.id.more_layout)).component!!.className)
        for ((button, screen) in listOf(R.id.msg_iv to MessageCenterActivity::class.java, R.id.search_layout to HanziSearchActivity::class.java,
                R.id.share_btn to InviteActivity::class.java, R.id.xdk_layout to IntroActivity::class.java))
            assertEquals(screen.name, opened(a, v.findViewById(button)).component!!.className)
        v.findViewById<View>(R.id.info_layout).performClick()
        Host.settle()
        assertFalse(a.supportFragmentManager.findFragmentByTag("mtag_" + UserCenterFragment::class.java.name)!!.isHidden)
    }

    @Test
    fun guestGetsTheGradeBookCardAndMustLogInToShare() {
        MyApplication.isGuest = true
        val (a, v) = home()
        val book = opened(a, v.findViewById(R.id.zzz_layout))
        assertEquals(BookDetailActivity::class.java.name, book.component!!.className)
        assertEquals("b101", book.getStringExtra("bookId"))
        assertEquals(LoginSelectActivity::class.java.name, opened(a, v.findViewById(R.id.share_btn)).component!!.className)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
