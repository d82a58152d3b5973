/*
 * Runs the character-writing practice screen end to end under Robolectric. A test logs a user in
 * and walks from a course's word list through WordDetailActivity into HanziActivity. It then
 * traces strokes by sending touch events along the medians that StrokeDBHelper returns, presses
 * complete, and checks the dialogs found by fragment tag and the progress stored on the server's
 * user record. LinePathMeasure replaces PathMeasure for this class, so positions along a path come
 * from straight segments between the path's recorded points. Every test begins with Host.fresh(),
 * and Host.settle() runs after each action before anything is asserted.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Path
import android.graphics.PathMeasure
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.db.StrokeDBHelper
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.MyHanzView0
import com.dorvodex.arthour.view.ViewCalculator
import com.dorvodex.arthour.activity.CourseWords.await
import com.dorvodex.arthour.activity.CourseWords.hanz
import com.dorvodex.arthour.activity.CourseWords.list
import com.dorvodex.arthour.activity.CourseWords.select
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPath
import java.util.Locale
import com.dorvodex.arthour.dialog.MyProgressDialog

/** PathMeasure over a path's straight lines: the legacy host's getPosTan answers fractions, not positions. */
@Implements(PathMeasure::class)
class LinePathMeasure {
    /**
     * Holds the points that the shadowed Path recorded. It stays empty until setPath receives a
     * non-null path.
     */
    private var pts: List<ShadowPath.Point> = emptyList()

    @Implementation fun __constructor__() {}
    /**
     * Delegates to setPath, so both constructors fill the same point list.
     */
    @Implementation fun __constructor__(path: Path?, forceClosed: Boolean) = setPath(path, forceClosed)
    @Implementation fun setPath(path: Path?, forceClosed: Boolean) {
        pts = if (path == null) emptyList() else Shadow.extract<ShadowPath>(path).points
    }
    /**
     * Returns the straight-line length of the segment that ends at point i, so i must be at least
     * 1. For example, points (0,0) and (3,4) give seg(1) = 5.
     */
    private fun seg(i: Int) = Math.hypot((pts[i].x - pts[i - 1].x).toDouble(), (pts[i].y - pts[i - 1].y).toDouble()).toFloat()
    /**
     * Sums all segments. With zero or one point the range is empty and the length is 0.
     */
    @Implementation fun getLength(): Float = (1 until pts.size).sumOf { seg(it).toDouble() }.toFloat()
    /**
     * Subtracts each segment's length from the remaining distance until the distance falls inside
     * a segment, then interpolates linearly; tan is never written. Example: for points (0,0),
     * (3,4), (3,10) and distance 7, the first segment (5) leaves d = 2. The second segment is 6
     * long, so t = 1/3 and pos = (3, 6).
     */
    @Implementation fun getPosTan(distance: Float, pos: FloatArray?, tan: FloatArray?): Boolean {
        if (pts.isEmpty()) return false
        var d = distance
        for (i in 1 until pts.size) {
            val l = seg(i)
            // The last segment also takes any distance past the total length. Because t is capped
            // at 1, pos stops at the final point instead of running past it.
            if (d <= l || i == pts.size - 1) {
                // A zero-length segment from a repeated point uses t = 0 so there is no division
                // by zero.
                val t = if (l == 0f) 0f else Math.min(1f, d / l)
                pos?.set(0, pts[i - 1].x + (pts[i].x - pts[i - 1].x) * t)
                pos?.set(1, pts[i - 1].y + (pts[i].y - pts[i - 1].y) * t)
                return true
            }
            d -= l
        }
        // Reached only with a single point: the loop never runs, pos is left unchanged and the
        // call still reports success.
        return true
    }
}

/** J16: writing practice, reached from a course's word list as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinePathMeasure::class])
class HanziActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up again on every access. The !! fails the test if that phone has no user record.
     */
    private val u1 get() = Host.server.users["13800000001"]!!

    @Before
    fun server() {
        Host.fresh()
    }

    /** StudySelect → must-learn words → word [index] → 笔顺闯关. */
    private fun practice(courseId: String, courseName: String, index: Int, withBook: Boolean = true): HanziActivity {
        val list = list(select(courseId, courseName))
        (await { hanz(list.window.decorView).getOrNull(index) }.parent as View).performClick()
        val word = Robolectric.buildActivity(WordDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        word.findViewById<View>(R.id.write_layout).performClick()
        // With withBook false, the "bookId" extra is removed, so HanziActivity opens without a
        // book.
        val i = shadowOf(word).nextStartedActivity.apply { if (!withBook) removeExtra("bookId") }
        // Settles after setup so the screen's loading has run before the caller traces.
        return Robolectric.buildActivity(HanziActivity::class.java, i).setup().get().also { Host.settle() }
    }

    /** Traces the character's strokes from the stroke database along their medians, in [order]. */
    private fun trace(a: HanziActivity, key: String, order: List<Int>? = null) {
        val view = a.findViewById<MyHanzView0>(R.id.hanz0)
        // Both !! fail the test if the stroke database has no entry or no medians for the key.
        val medians = StrokeDBHelper(ctx).query(key)!!.medians!!
        // A single timestamp serves as both down time and event time for every event of the trace.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        // A null order draws the strokes in database order. listOf(1, 0) draws the second stroke
        // first.
        for (s in order ?: medians.indices.toList()) {
            val p = medians[s].unitList!!.map {
                // Only each unit's start point (x1, y1) is used, mapped into view pixels by
                // ViewCalculator.correct with the view's current size.
                floatArrayOf(ViewCalculator.correct(it.x1!!, true, view.width, view.height), ViewCalculator.correct(it.y1!!, false, view.width, view.height))
            }
            touch(MotionEvent.ACTION_DOWN, p[0][0], p[0][1])
            // Each leg between consecutive points is split into 50 moves. For example, a leg from
            // x = 0 to x = 100 advances 2 px per move and ends exactly on the next point.
            for (i in 1 until p.size) for (k in 1..50)
                touch(MotionEvent.ACTION_MOVE, p[i - 1][0] + (p[i][0] - p[i - 1][0]) * k / 50, p[i - 1][1] + (p[i][1] - p[i - 1][1]) * k / 50)
            touch(MotionEvent.ACTION_UP, p.last()[0], p.last()[1])
        }
    }

    private fun complete(a: HanziActivity) {
        a.findViewById<View>(R.id.complete_btn).performClick()
        Host.settle()
    }

    /**
     * Returns null when no fragment has the tag, because the cast is to a nullable DialogFragment.
     */
    private fun dialog(a: HanziActivity, tag: String) = (a.fragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog

    @Test
    fun rightTracingStoresTheScoreAndFinishingCourseAndBookOffersShareOnce() {
        Host.login("13800000001")
        // Sets c1012's progress through the app's own Api before practising c1013. The later
        // assertion expects book b101 to be finished once c1013 completes.
        Api.setProgressCourse("c1012", true, false, Host.ignore())
        val da = practice("c1013", "第3课 大 口 日", 0)
        trace(da, "大")
        complete(da)
        val done = dialog(da, "gcd")!!
        // On this first finished word of the course, the chanllange view in the "gcd" dialog is
        // hidden.
        assertEquals(View.GONE, done.findViewById<View>(R.id.chanllange).visibility)
        assertEquals(3.0, u1.wordProgress["w06"]!!["gameScore"].asDouble, 0.0)
        // One finished word out of the course is not enough to finish c1013.
        assertEquals(false, u1.courseProgress["c1013"]!!["isFinished"].asBoolean)
        done.findViewById<View>(R.id.complete_btn).performClick()
        assertTrue(da.isFinishing)

        // Finishing the word at index 1 completes the course, and the "gsd" dialog appears
        // instead.
        val kou = practice("c1013", "第3课 大 口 日", 1)
        trace(kou, "口")
        complete(kou)
        assertEquals(true, u1.courseProgress["c1013"]!!["isFinished"].asBoolean)
        assertEquals(true, u1.bookProgress["b101"]!!["isFinished"].asBoolean)
        val share = dialog(kou, "gsd")!!
        assertEquals("恭喜完成课文《第3课 大 口 日》", share.findViewById<TextView>(R.id.congratulation).text)
        share.findViewById<View>(R.id.share_btn).performClick()
        val shared = shadowOf(kou).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, shared.component!!.className)
        assertEquals("第3课 大 口 日", shared.getStringExtra("courseName"))
        // An OK result coming back from ShareActivity makes the practice screen set RESULT_OK and
        // finish.
        shadowOf(kou).receiveResult(shared, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(kou).resultCode)
        assertTrue(kou.isFinishing)

        // Finishing the same word again after the course is done brings back "gcd" but not "gsd",
        // so the share is offered only once.
        val again = practice("c1013", "第3课 大 口 日", 1)
        trace(again, "口")
        complete(again)
        assertNull(dialog(again, "gsd"))
        assertTrue(dialog(again, "gcd")!!.isShowing)
    }

    @Test
    fun finishingACourseOpenedWithoutABookClosesTheProgressDialog() {
        Host.login("13800000001")
        val shi = practice("c1012", "第2课 十 人", 0, withBook = false)
        trace(shi, "十")
        complete(shi)
        assertEquals(true, u1.courseProgress["c1012"]!!["isFinished"].asBoolean)
        assertTrue(dialog(shi, "gsd")!!.isShowing)
        // After the course finishes without a book, no MyProgressDialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it is MyProgressDialog && it.isShowing })
    }

    @Test
    fun wrongTracingGivesGameFailAndOpensTheDemonstration() {
        Host.login("13800000001")
        val er = practice("c1011", "第1课 一 二 三", 1)
        // Pressing complete before any stroke is traced must not open the "gfd" dialog.
        complete(er)
        assertNull(dialog(er, "gfd"))
        // Drawing 二's strokes in reverse order makes the error text name the first stroke.
        trace(er, "二", listOf(1, 0))
        complete(er)
        val fail = dialog(er, "gfd")!!
        assertEquals("第1画", fail.findViewById<TextView>(R.id.error_tv).text)
        assertEquals(View.VISIBLE, fail.findViewById<View>(R.id.tips_tv).visibility)
        // Retry opens the demonstration for the same key, with both the demonstration and replay
        // extras set to true.
        fail.findViewById<View>(R.id.retry_btn).performClick()
        val demo = shadowOf(er).nextStartedActivity
        assertEquals(listOf("二", true, true), listOf(demo.getStringExtra("key"), demo.getBooleanExtra("demonstration", false), demo.getBooleanExtra("replay", false)))

        // Tracing only stroke 0 gives a stroke-count error, and the tips view is then hidden.
        trace(er, "二", listOf(0))
        complete(er)
        val count = dialog(er, "gfd")!!
        assertEquals("笔画数错误", count.findViewById<TextView>(R.id.error_tv).text)
        assertEquals(View.GONE, count.findViewById<View>(R.id.tips_tv).visibility)
        // After these failed attempts, the stored score for w02 is 2.0.
        assertEquals(2.0, u1.wordProgress["w02"]!!["gameScore"].asDouble, 0.0)
    }

    /** The demonstration of 二 (two strokes) played once, then replayed: its first stroke is being drawn. */
    private fun demonstrating(): MyHanzView0 {
        val i = Intent(ctx, HanziActivity::class.java).putExtra("key", "二").putExtra("demonstration", true).putExtra("play1", true)
        val a = Robolectric.buildActivity(HanziActivity::class.java, i).setup().get()
        // Waits until re_btn shows the replay label, which means the first playback has ended.
        await { a.findViewById<TextView>(R.id.re_btn).text.toString().takeIf { it == "重新播放" } }
        Host.settle(5000)
        a.findViewById<View>(R.id.re_btn).performClick()
        // Right after the replay click, the cursor must be 0, which is the first stroke.
        return a.findViewById<MyHanzView0>(R.id.hanz0).also { assertEquals(0, it.cursor) }
    }

    @Test
    fun aDemonstrationClearedMidwayStopsQuietly() {
        val v = demonstrating()
        v.clearDraw()
        // Lets 2.5 s of playback time pass. The cursor must then be -1, and no exception may occur
        // while settling.
        Host.settle(2500)
        assertEquals(-1, v.cursor)
    }

    @Test
    fun aDemonstrationGivenNewStrokesMidwayStopsQuietly() {
        val v = demonstrating()
        // Passing the same stroke data again in the middle of playback must also stop the
        // playback.
        v.setData(StrokeDBHelper(ctx).query("二")!!)
        Host.settle(2500)
        assertEquals(-1, v.cursor)
    }

    @Test
    fun rightTracingIsScoredWhereTheDecimalSeparatorIsAComma() {
        val locale = Locale.getDefault()
        // Locale.GERMANY uses a comma as decimal separator, yet the score must still arrive as
        // 3.0. The finally block restores the default so later tests are not affected.
        Locale.setDefault(Locale.GERMANY)
        try {
            Host.login("13800000001")
            val da = practice("c1013", "第3课 大 口 日", 0)
            trace(da, "大")
            complete(da)
            assertEquals(3.0, u1.wordProgress["w06"]!!["gameScore"].asDouble, 0.0)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
