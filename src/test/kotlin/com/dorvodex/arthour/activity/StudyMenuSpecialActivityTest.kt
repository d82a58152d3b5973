/*
 * Tests StudyMenuSpecialActivity for books b201, b202 and b301. open builds the menu from bookId,
 * isTry and bookName. tap clicks a row and returns the started intent, if any. watch runs
 * VideoPlayerActivity with that intent and leaves by Back. A watched video marks progress on the
 * user's server record. Passing the player's OK result to the menu brings a share dialog only the
 * first time. Other tests cover a second tap replacing the first, the last course finishing the
 * book, a trial limited to one course, and an unbought offline book.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** J13: the course map of a special or offline book and its course video. */
@RunWith(RobolectricTestRunner::class)
class StudyMenuSpecialActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    /**
     * Looked up on every use, so it follows Host.fresh.
     */
    private val u1 get() = Host.server.users["13800000001"]!!

    private fun open(bookId: String, name: String, isTry: Boolean = false): StudyMenuSpecialActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), StudyMenuSpecialActivity::class.java)
            .putExtra("bookId", bookId).putExtra("isTry", isTry).putExtra("bookName", name)
        // Settles once after setup, so callers read the menu after its loading work has run.
        return Robolectric.buildActivity(StudyMenuSpecialActivity::class.java, i).setup().get().also { Host.settle() }
    }

    /** Taps course [index]; after its 300 ms growth the menu asks for the play auth. */
    private fun tap(menu: StudyMenuSpecialActivity, index: Int): Intent? {
        // The index counts laid-out RecyclerView children, not adapter positions.
        menu.findViewById<RecyclerView>(R.id.recyc).getChildAt(index).performClick()
        Host.settle(400)
        // Null means nothing was started, as for a refused or unpaid course.
        return shadowOf(menu).nextStartedActivity
    }

    /** Plays the video the stand-in way (it ends at once) and leaves with Back. */
    private fun watch(player: Intent): VideoPlayerActivity {
        val p = Robolectric.buildActivity(VideoPlayerActivity::class.java, player).setup().get()
        Host.settle()
        // Back is invoked directly rather than through a key event.
        p.onBackPressed()
        Host.settle()
        return p
    }

    @Test
    fun courseVideoOpensWithThePlayAuthSavesProgressAndOffersShareOnce() {
        Host.login("13800000001")
        val menu = open("b201", "硬笔基础·笔画篇")
        assertEquals("2课", menu.findViewById<TextView>(R.id.c_tv).text)
        // containsAll ignores any other text on the screen.
        assertTrue(Host.texts(menu).containsAll(listOf("横的写法", "竖的写法")))

        val play = tap(menu, 0)!!
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        // vid is the course id prefixed with vc-.
        assertEquals(listOf("vc-c2011", "c2011", "b201"), listOf("vid", "courseId", "bookId").map { play.getStringExtra(it) })
        // Flag 0 is Base64.DEFAULT; the decoded JSON must name the same videoId as vid.
        assertTrue(String(Base64.decode(play.getStringExtra("auth"), 0)).contains("\"videoId\":\"vc-c2011\""))
        assertEquals(2, play.getIntExtra("bookSize", 0))
        val player = watch(play)
        assertTrue(player.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        assertEquals(true, u1.courseProgress["c2011"]!!.get("isFinished").asBoolean)
        // After one of the two courses, the course is finished but the book is not.
        assertEquals(false, u1.bookProgress["b201"]!!.get("isFinished").asBoolean)

        // The OK result is handed to the menu by hand, reusing the play intent as the request.
        shadowOf(menu).receiveResult(play, Activity.RESULT_OK, null)
        Host.settle(400)
        val share = ShadowDialog.getLatestDialog()
        assertEquals("恭喜完成课文《横的写法》", share.findViewById<TextView>(R.id.congratulation).text)
        // The share button starts ShareActivity carrying the finished course's name.
        share.findViewById<View>(R.id.share_btn).performClick()
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, next.component!!.className)
        assertEquals("横的写法", next.getStringExtra("courseName"))

        shadowOf(menu).receiveResult(play, Activity.RESULT_OK, null)
        Host.settle(400)
        // A second OK for the same course opens no new dialog, so the latest dialog is still the
        // first one.
        assertTrue(ShadowDialog.getLatestDialog() === share)
    }

    @Test
    fun aSecondTapDuringTheGrowthOpensOnlyTheSecondCourse() {
        Host.login("13800000001")
        val menu = open("b201", "硬笔基础·笔画篇")
        // This click is not settled, so its delayed open is still pending when tap clicks the
        // second row.
        menu.findViewById<RecyclerView>(R.id.recyc).getChildAt(0).performClick()
        assertEquals("c2012", tap(menu, 1)!!.getStringExtra("courseId"))
        // Nothing else was queued, so the first tap's open was dropped.
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun finishingTheLastCourseFinishesTheBook() {
        Host.login("13800000001")
        // With c2011 finished beforehand, fin_tv reads 1, and finishing c2012 finishes b201.
        Api.setProgressCourse("c2011", true, false, Host.ignore())
        Host.settle()
        val menu = open("b201", "硬笔基础·笔画篇")
        assertEquals("1", menu.findViewById<TextView>(R.id.fin_tv).text)
        watch(tap(menu, 1)!!)
        assertEquals(true, u1.courseProgress["c2012"]!!.get("isFinished").asBoolean)
        assertEquals(true, u1.bookProgress["b201"]!!.get("isFinished").asBoolean)
    }

    @Test
    fun anUnboughtPupilTriesOneCourseAndIsAskedToBuyTheNext() {
        Host.login("13800000002")
        val first = tap(open("b202", "硬笔基础·结构篇", isTry = true), 0)!!
        assertEquals(listOf("c2021", "b202"), listOf("courseId", "bookId").map { first.getStringExtra(it) })
        // The server records the tried course in trySpecialCourses.
        assertEquals(setOf("c2021"), Host.server.users["13800000002"]!!.trySpecialCourses)
        val later = open("b202", "硬笔基础·结构篇", isTry = true)
        assertEquals("c2021", tap(later, 0)!!.getStringExtra("courseId"))
        // On a later visit the tried course still opens, but the second row starts nothing.
        assertNull(tap(later, 1))
        // Unlike the other dialogs, this one is a platform AlertDialog.
        assertEquals("本课程是非免费学习课程，请购买课程继续学习", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
    }

    @Test
    fun anOfflineBookNotBoughtGetsNoPlayAuth() {
        Host.login("13800000002")
        val menu = open("b301", "线下班·春季课")
        // b301 is not bought, so no play auth is requested and no intent is started.
        assertNull(tap(menu, 0))
        assertEquals("请先购买", ShadowToast.getTextOfLatestToast())
    }
}
