/*
 * Covers several small screens. Each test starts from Host.fresh, and most log in as 13800000001,
 * whose server record u1 is read directly. Helpers answer the latest dialog, open the message
 * centre, read red dots, open the study plan and fetch grid cells after a short looper idle. all
 * and shown collect views by id through a view tree. Tests act through views, then compare the
 * screen with server or SharedPreferences state such as collected books, read marks, the plan
 * string and homework weeks.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.fragments.CollectionCourseListFragment
import com.dorvodex.arthour.fragments.CollectionFriendListFragment
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.SPUtils
import com.flyco.tablayout.CommonTabLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

/**
 * The small screens: J29 my collection, J31 message centre, J32 missions, J33 check-ins, J34 study plan,
 * J35 study history, weekly reports and brief, J42 lab, media and database preparation.
 */
@RunWith(RobolectricTestRunner::class)
class SmallScreensTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on every use, so it follows whatever Host.fresh installed.
     */
    private val u1 get() = Host.server.users["13800000001"]!!

    @Before
    fun server() {
        Host.fresh()
    }

    /**
     * The cast needs an androidx AlertDialog; the 100 ms settle lets the work the button starts
     * run before checks.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        Host.settle(100)
    }

    /**
     * Each call builds a new MessageCenterActivity, so calling twice tests what persists between
     * visits.
     */
    private fun notices(): Pair<MessageCenterActivity, ListView> {
        val a = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        Host.settle(100)
        return a to a.findViewById(R.id.common_list)
    }

    /**
     * Gives one boolean per laid-out row, true when its redp dot is visible; rows not laid out as
     * children are not counted.
     */
    private fun dots(list: ListView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.redp).visibility == View.VISIBLE }

    private fun plan() = Robolectric.buildActivity(StudyPlanActivity::class.java).setup().get().also { Host.settle(100) }

    /**
     * Idling 20 ms lets the RecyclerView lay out; the !! fails if position pos has no view holder
     * yet.
     */
    private fun cell(a: Activity, pos: Int): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // the grid's next layout pass
        return a.findViewById<RecyclerView>(R.id.listv).findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Checks the eight positions 0..7 and keeps those whose mark_iv is visible.
     */
    private fun marked(a: Activity) = (0..7).filter { cell(a, it).findViewById<View>(R.id.mark_iv).visibility == View.VISIBLE }

    /**
     * Depth-first: the view itself if its id matches, then each child's matches in order, so
     * results follow layout order.
     */
    private fun all(v: View, id: Int): List<View> =
        (if (v.id == id) listOf(v) else emptyList()) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), id) } else emptyList()

    /**
     * Only each match's own visibility is checked, not its parents'.
     */
    private fun shown(v: View, id: Int) = all(v, id).filter { it.visibility == View.VISIBLE }

    @Test
    fun collectionListsBooksAndWorksAndUncollectingRemovesOnTheServer() {
        Host.login("13800000001")
        Api.addZan("ws2", Host.ignore()) // a second flower, as the works circle gives it
        Host.settle()
        val a = Robolectric.buildActivity(MyCollectionActivity::class.java).setup().get()
        Host.settle(100)
        val frags = a.supportFragmentManager.fragments
        // Fragments are found by type, not by index, and rows are read from laid-out children.
        val books = frags.first { it is CollectionCourseListFragment }.requireView().findViewById<ListView>(R.id.listv)
        assertEquals(listOf("《一年级下册·同步写字》", "《硬笔基础·结构篇》"), (0 until books.childCount).map { Host.texts(books.getChildAt(it))[0] })

        // Cancelling the dialog keeps the book; confirming removes it on the server and from the list.
        books.getChildAt(0).findViewById<View>(R.id.del_iv).performClick()
        // The negative button leaves both books on the server.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(2, u1.collectedBooks.size)
        books.getChildAt(0).findViewById<View>(R.id.del_iv).performClick()
        // The positive button removes the first book, leaving only b202, and the adapter drops to
        // one row.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("b202"), u1.collectedBooks.map { it["bookId"].asString })
        assertEquals(1, books.adapter.count)

        // frags was read before this tab tap and is searched again by type for the works fragment.
        a.findViewById<CommonTabLayout>(R.id.tablayout).getChildAt(1).performClick()
        Host.settle(100)
        val works = frags.first { it is CollectionFriendListFragment }.requireView().findViewById<RecyclerView>(R.id.listv)
        assertEquals(2, works.adapter!!.itemCount)
        assertEquals(listOf("小红", "小红"), (0 until 2).map { Host.texts(works.getChildAt(it))[0] })
        works.getChildAt(0).findViewById<View>(R.id.del_iv).performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        // Only u1's entries in workCollections are counted; removing the first row leaves ws1.
        assertEquals(listOf("ws1"), Host.server.workCollections.values.filter { it["userId"].asString == "u1" }.map { it["writingId"].asString })
        assertEquals(1, works.adapter!!.itemCount)
    }

    @Test
    fun messageCentreListsNoticesKeepsReadMarksAndRowsOpenTheirTarget() {
        Host.login("13800000001")
        val (a, list) = notices()
        assertEquals(listOf("新课上线", "写字小贴士", "欢迎使用"), (0 until list.childCount).map { Host.texts(list.getChildAt(it))[0] })
        // Loading the list stores n3 under mLast.
        assertEquals("n3", SPUtils.get(ctx, "mLast", ""))
        assertEquals(listOf(true, true, true), dots(list))

        list.getChildAt(0).performClick() // type "app": the book
        Host.settle()
        val book = shadowOf(a).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, book.component!!.className)
        assertEquals("b202", book.getStringExtra("bookId"))
        list.getChildAt(1).performClick() // type "html": the page
        Host.settle()
        val page = shadowOf(a).nextStartedActivity
        assertEquals(StaticWebActivity::class.java.name, page.component!!.className)
        assertEquals("写字小贴士", page.getStringExtra("title"))
        // Opening a row clears its dot; the third row, never opened, keeps it.
        assertEquals(listOf(false, false, true), dots(list))

        // The marks are kept for this user: a new visit shows them, and "mark all read" clears the rest.
        val (b, again) = notices()
        // A new activity shows the same two marks, so they are kept outside the activity.
        assertEquals(listOf(false, false, true), dots(again))
        b.findViewById<View>(R.id.right_btn).performClick()
        Host.settle()
        assertEquals(listOf(false, false, false), dots(again))
        // Read marks are stored per user and notice, here under u1_n1.
        assertEquals(true, SPUtils.get(ctx, "u1_n1", false))
    }

    @Test
    fun messageCentreLetsAGuestOpenANoticeWithoutReadMarks() {
        // With no login, rows still list and open; the first queued intent is the book from the
        // row tap, so right_btn started nothing earlier.
        val (a, list) = notices()
        assertEquals(3, list.childCount)
        list.getChildAt(0).performClick()
        a.findViewById<View>(R.id.right_btn).performClick()
        assertEquals(BookDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun studyPlanDaysAreStoredOnTheServerAndLocallyAndShownAgain() {
        Host.login("13800000001")
        val a = plan()
        // A fresh plan has no marks, and confirming with none shows a toast.
        assertEquals(emptyList<Int>(), marked(a))
        a.findViewById<View>(R.id.confirm_text).performClick() // nothing chosen
        assertEquals("请选择要学习的时间", ShadowToast.getTextOfLatestToast())

        // The limit is three days: the fourth tap is refused and the marks stay 0, 2, 5.
        for (p in listOf(0, 2, 5, 7)) cell(a, p).performClick() // Mon, Wed, Sat, then Sun is one too many
        assertEquals("一周最多可选择3天", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(0, 2, 5), marked(a))
        a.findViewById<View>(R.id.confirm_text).performClick()
        Host.settle()
        assertEquals("学习计划下周生效!", ShadowToast.getTextOfLatestToast())
        // Confirm stores the chosen positions as a comma list on the server and in the studyPlan
        // preference, then finishes with RESULT_OK.
        assertEquals("0,2,5", u1.studyPlan)
        assertEquals("0,2,5", SPUtils.get(ctx, "studyPlan", ""))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)

        // A new plan screen marks the stored days again.
        assertEquals(listOf(0, 2, 5), marked(plan()))
    }

    @Test
    fun studyHistoryListsTheServersWeeklyScoresAndTheBriefPageOpens() {
        Host.login("13800000001")
        val a = Robolectric.buildActivity(StudyHistoryActivity::class.java).setup().get()
        Host.settle(100)
        val list = a.findViewById<ListView>(R.id.common_list)
        // Rows are compared as a set with one 周 label per efficiency key, so their order is not
        // checked.
        assertEquals(u1.efficiency.keys.map { "${it}周" }.toSet(), (0 until list.childCount).map { Host.texts(list.getChildAt(it))[0] }.toSet())
        a.findViewById<View>(R.id.back_iv).performClick()
        assertTrue(a.isFinishing)

        val brief = Robolectric.buildActivity(StudyBriefActivity::class.java).setup().get() // the static brief page
        brief.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(brief.isFinishing)
    }

    @Test
    fun weeklyReportsOpenTheWeekWithItsDaysAndHalfPointScore() {
        Host.login("13800000001")
        val hw1 = u1.homework.first { it["id"].asString == "hw1" }
        hw1.addProperty("score", "4.5")
        // 21 days is 21 × 86,400,000 ms before now, so hw1 sits alone in its week.
        hw1.addProperty("workDay", System.currentTimeMillis() - 21 * 86400000L) // never in hw2's week (8 days ago)
        val records = Robolectric.buildActivity(StudyRecordActivity::class.java).setup().get()
        Host.settle(100)
        val tiles = all(records.findViewById(R.id.listv), R.id.in_score_tv).map { it as TextView }
        assertEquals(setOf("4.5", "5.0"), tiles.map { it.text.toString() }.toSet())
        (tiles.first { it.text == "4.5" }.parent as View).performClick()

        val week = Robolectric.buildActivity(WeeklyDetailActivity::class.java, shadowOf(records).nextStartedActivity).setup().get()
        Host.settle(100)
        assertEquals("4.5", Host.texts(week.findViewById<View>(R.id.score_tv))[0])
        // One studied day plus six unstudied make up the seven-day week.
        assertEquals("已学习1天", Host.texts(week.findViewById<View>(R.id.done_Tv))[0])
        assertEquals("6天未学习", Host.texts(week.findViewById<View>(R.id.didn_tv))[0])
        val day = week.findViewById<View>(R.id.list_stu)
        val rooms = listOf(R.id.room_0_5, R.id.room_1, R.id.room_1_5, R.id.room_2, R.id.room_2_5, R.id.room_3, R.id.room_3_5, R.id.room_4, R.id.room_4_5, R.id.room_5)
        // Of the ten rooms, 0.5 to 5 in half steps, only room_4_5 shows for the 4.5 score.
        assertEquals(listOf(R.id.room_4_5), rooms.filter { shown(day, it).isNotEmpty() })
        val workDay = Calendar.getInstance().apply { timeInMillis = hw1["workDay"].asLong }
        val names = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes names, which starts with
        // Sunday.
        assertEquals(names[workDay.get(Calendar.DAY_OF_WEEK) - 1], (shown(day, R.id.done_tv)[0] as TextView).text)

        for (w in listOf(9, 48, 46, 12)) u1.homework.add(JsonObject().apply {
            addProperty("id", "hw-$w"); addProperty("courseId", "c1011"); addProperty("score", "3")
            // Month 5 is June, since Calendar months start at 0; WEEK_OF_YEAR then moves the date
            // into each listed week of 2025.
            addProperty("workDay", Calendar.getInstance().apply { set(2025, 5, 1); set(Calendar.WEEK_OF_YEAR, w) }.timeInMillis)
        })
        val later = Robolectric.buildActivity(StudyRecordActivity::class.java).setup().get()
        Host.settle(100)
        val year = later.findViewById<ListView>(R.id.listv).getChildAt(1)
        assertEquals("2025年", Host.texts(year)[0])
        // Each tile tap starts one intent that is read at once, so weeks keeps tile order.
        val weeks = all(year, R.id.in_score_tv).map { (it.parent as View).performClick(); shadowOf(later).nextStartedActivity.getStringExtra("yearWeek") }
        // Weeks come in descending order, and week 9 is written without zero padding.
        assertEquals(listOf("2025-48", "2025-46", "2025-12", "2025-9"), weeks)
    }

    @Test
    fun missionsShowThreeTabsThatFollowThePager() {
        val a = Robolectric.buildActivity(MissionActivity::class.java).setup().get()
        val tabs = a.findViewById<CommonTabLayout>(R.id.tablayout)
        val vp = a.findViewById<ViewPager>(R.id.vp)
        assertEquals(listOf("课程", "汉字", "妙铺"), Host.texts(tabs))
        tabs.getChildAt(2).performClick()
        Host.settle(100)
        // The tab moves the pager, and setting the pager moves the tab, so the link works both
        // ways.
        assertEquals(2, vp.currentItem)
        vp.currentItem = 1
        assertEquals(1, tabs.currentTab)
        // Each of the three fragments' lists holds five items.
        assertEquals(listOf(5, 5, 5), a.supportFragmentManager.fragments.map { it.requireView().findViewById<ListView>(R.id.listv).adapter.count })
    }

    @Test
    fun checkInsListTheServersSharesNewestFirst() {
        Host.login("13800000001")
        val a = Robolectric.buildActivity(MyRecordingActivity::class.java).setup().get()
        Host.settle(100)
        val list = a.findViewById<ListView>(R.id.common_list)
        // createDate is formatted as MM月dd日 in the default locale and time zone, matching the
        // first row's heading.
        val sh2 = u1.shares.first { it["id"].asString == "sh2" }["createDate"].asLong
        // sh2 is row 0 and the other share is row 1.
        assertEquals(listOf("我在${SimpleDateFormat("MM月dd日").format(sh2)}打了卡", "学完了《横的写法》的必学生字"), Host.texts(list.getChildAt(0)))
        assertEquals("学完了《第1课 一 二 三》的必学生字", Host.texts(list.getChildAt(1))[1])
        a.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun labSharesReachTheStandInsMediaKeepsTheScreenOnPreHanziPreparesBothDatabases() {
        val lab = Robolectric.buildActivity(LabActivity::class.java).setup().get()
        lab.findViewById<View>(R.id.share_wx).performClick()
        // Without the WeChat package installed, the share button only shows a toast.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())

        val media = Robolectric.buildActivity(MediaActivity::class.java).setup().get()
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is tested with a bitwise and.
        assertTrue(media.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val pre = Robolectric.buildActivity(PreHanziActivity::class.java).setup().get()
        Host.settle(600)
        val info = pre.findViewById<TextView>(R.id.info_tv)
        // Polls up to 200 times, 10 ms apart (about 2 s), idling the looper each time until the
        // progress reaches 100.0%.
        for (i in 0 until 200) if (info.text != "正在初始化 100.0%") { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("正在初始化 100.0%", info.text.toString())
        // Both database files must exist and be non-empty.
        assertTrue(pre.getDatabasePath("strokes.db").length() > 0 && pre.getDatabasePath("mbsg_dict_word.db").length() > 0)
    }
}
