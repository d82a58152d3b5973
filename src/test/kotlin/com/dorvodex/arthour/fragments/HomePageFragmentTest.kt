/*
 * Checks the home tab of the main shell for a logged-in user and for a guest. home() builds
 * MainActivity, settles and dismisses the dialog fragment tagged "hd" in the framework fragment
 * manager. It returns the view of HomePageFragment, found in the support manager under "mtag_"
 * plus the class name. opened() clicks a view and pops the started intent, reducing it to the
 * simple class name and the bookId extra so tests compare plain lists.
 */
package com.dorvodex.arthour.fragments

import android.app.DialogFragment
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        (a.fragmentManager.findFragmentByTag("hd") as DialogFragment).dismiss()
        return a to a.supportFragmentManager.findFragmentByTag("mtag_" + HomePageFragment::class.java.name)!!.view!!
    }

    /** Clicks, and answers the started screen's simple name and its "bookId". */
    private fun opened(a: MainActivity, click: View): List<String?> {
        click.performClick()
        Host.settle()
        // Consumes the intent; if the click started nothing, the value is null and the non-null
        // declaration throws.
        val i: Intent = shadowOf(a).nextStartedActivity
        // substringAfterLast('.') keeps the simple class name; bookId is null when the intent has
        // no such extra.
        return listOf(i.component!!.className.substringAfterLast('.'), i.getStringExtra("bookId"))
    }

    @Test
    fun userBannersQualityBooksAndNoticeDotAreShownAndOpenTheirScreens() {
        Host.login("13800000001")
        val (a, v) = home()
        assertEquals(listOf("Hi,小明同学", "4"), listOf(R.id.name_tv, R.id.flower_tv).map { v.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tip_iv).visibility)

        val banners = v.findViewById<ViewPager>(R.id.ad_img_viewpager)
        assertEquals(2, banners.adapter!!.count) // the phone ones of three
        // A positive height shows the banner pager was laid out with a size, not only given an
        // adapter.
        assertTrue(banners.height > 0)
        // The first pager child is a banner page; clicking it opens the book detail for b101.
        assertEquals(listOf("BookDetailActivity", "b101"), opened(a, banners.getChildAt(0)))

        val books = v.findViewById<RecyclerView>(R.id.recycler_v)
        assertEquals(listOf("一年级上册·同步写字", "硬笔基础·笔画篇", "硬笔基础·结构篇", "一年级下册·同步写字"),
            (0 until books.childCount).map { books.getChildAt(it).findViewById<TextView>(R.id.bname_tv).text.toString() })
        assertEquals(listOf("BookDetailActivity", "b201"), opened(a, books.getChildAt(1)))

        // u1 studies b101, which is bought: the progress card opens its course map, not a trial.
        v.findViewById<View>(R.id.zzz_layout).performClick()
        Host.settle()
        val study = shadowOf(a).nextStartedActivity
        // isTry is read with a default of true, so false shows the extra was sent as false.
        assertEquals(listOf("StudyMenuActivity", "b101", false),
            listOf(study.component!!.className.substringAfterLast('.'), study.getStringExtra("bookId"), study.getBooleanExtra("isTry", true)))

        // For these buttons only the started screen's name is checked; bookId is ignored.
        for ((button, screen) in listOf(R.id.more_layout to "QualityBookActivity", R.id.msg_iv to "MessageCenterActivity",
                R.id.search_layout to "HanziSearchActivity", R.id.share_btn to "InviteActivity", R.id.xdk_layout to "IntroActivity"))
            assertEquals(screen, opened(a, v.findViewById(button))[0])
        v.findViewById<View>(R.id.info_layout).performClick()
        Host.settle()
        // The info area switches tabs inside the same activity instead of starting one, so the
        // check is that the UserCenterFragment is no longer hidden.
        assertFalse(a.supportFragmentManager.findFragmentByTag("mtag_" + UserCenterFragment::class.java.name)!!.isHidden)
    }

    @Test
    fun guestGetsTheGradeBookCardAndMustLogInToShare() {
        MyApplication.isGuest = true
        val (a, v) = home()
        // For a guest, the card that opened the course map above opens the book detail for b101,
        // and share leads to the login screen.
        assertEquals(listOf("BookDetailActivity", "b101"), opened(a, v.findViewById(R.id.zzz_layout)))
        assertEquals("LoginSelectActivity", opened(a, v.findViewById(R.id.share_btn))[0])
    }
}
