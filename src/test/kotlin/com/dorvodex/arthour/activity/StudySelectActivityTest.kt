/*
 * Drives a course's category screen through Robolectric and reads back the word grid it leads to.
 * A test opens the course with the extras a menu passes, taps a category, builds the word list
 * from the intent that tap starts, and reads its grid of MyHanzView1 cells. CourseWords holds
 * these steps so the word-detail tests can reuse them. Its await polls because the databases are
 * copied, and the strokes drawn, off the main thread. Each test resets Host and logs in before
 * opening a screen, since the counts, stars and what opens all come from that user's data on
 * Host.server.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.fragments.StudyWordListFragment
import com.dorvodex.arthour.view.MyHanzView1
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.dorvodex.arthour.activity.CourseWords.await
import com.dorvodex.arthour.activity.CourseWords.hanz
import com.dorvodex.arthour.activity.CourseWords.list
import com.dorvodex.arthour.activity.CourseWords.select
import com.dorvodex.arthour.activity.CourseWords.strokes
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps of the course → words path that the J14–J16 tests share. */
internal object CourseWords {
    /** Waits (pool, looper, other threads) until [f] gives something. */
    fun <T> await(f: () -> T?): T {
        // Tries at most 40 times, 50 ms apart, so the wait is about two seconds plus the settles.
        // Host.settle() between tries lets posted work and network answers run. The first non-null
        // result returns at once.
        repeat(40) { f()?.let { return it }; Thread.sleep(50); Host.settle() }
        // Reached only when all 40 tries gave null.
        throw AssertionError("nothing came")
    }

    /** The MyHanzView1 under [v], in view order. */
    fun hanz(v: View): List<MyHanzView1> =
        if (v is MyHanzView1) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { hanz(v.getChildAt(it)) } else emptyList()

    /** Strokes a MyHanzView1 was given. */
    fun strokes(v: View) =
        (MyHanzView1::class.java.getDeclaredField("strokePathList").apply { isAccessible = true }.get(v) as List<*>).size

    /** Opens the course as StudyMenuActivity.jump does. */
    fun select(courseId: String, name: String): StudySelectActivity {
        // Only courseId and courseName vary per call. bookSize is always 3, which is why the word
        // screen later reports a book size of 3.
        val i = Intent(RuntimeEnvironment.getApplication(), StudySelectActivity::class.java).putExtra("courseId", courseId)
            .putExtra("bookName", "一年级上册·同步写字").putExtra("type", "normal").putExtra("isTry", false).putExtra("bookSize", 3)
            .putExtra("courseName", name).putExtra("img", "")
        // setup() runs create, start, resume and the first layout. The settle then lets the
        // course's requests answer, so counts and stars are filled before the caller reads them.
        return Robolectric.buildActivity(StudySelectActivity::class.java, i).setup().get().also { Host.settle() }
    }

    /** Taps a category: the databases are copied on a thread of their own, then the word list is started. */
    fun list(select: StudySelectActivity, category: Int = R.id.compulsory_layout): StudyWordListActivity {
        // The click starts the database copy on another thread, so the intent is not there yet
        // when the click returns.
        select.findViewById<View>(category).performClick()
        // await polls nextStartedActivity until the word list's intent appears, then builds that
        // activity from it.
        return Robolectric.buildActivity(StudyWordListActivity::class.java, await { shadowOf(select).nextStartedActivity }).setup().get()
    }
}

/** J14: choosing must-learn or elective words of a course and their word grid. */
@RunWith(RobolectricTestRunner::class)
class StudySelectActivityTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        // Runs before each test, because the assertions rely on Host.server's seeded data and some
        // tests here change it, such as the extra words added for paging.
        Host.fresh()
    }

    /** The word grid, once the worker has drawn [words] words from the stroke database. */
    private fun grid(list: Activity, words: Int = 1) = await { hanz(list.window.decorView).takeIf { it.size >= words } }

    /**
     * Keys each star image by the colour of its centre pixel and maps it to its worth: full 1.0,
     * half 0.5, empty 0.0. It is lazy because the resources can only be decoded once the test
     * application exists.
     */
    private val starValue by lazy {
        mapOf(R.mipmap.dialog_m10 to 1.0, R.mipmap.dialog_m5 to 0.5, R.mipmap.dialog_m0 to 0.0)
            .mapKeys { BitmapFactory.decodeResource(ctx.resources, it.key).let { b -> b.getPixel(b.width / 2, b.height / 2) } }
    }

    /** The stars the three views show, summed: 2.5 is two full and one half star. */
    private fun stars(vararg iv: ImageView) = iv.sumOf { v ->
        (v.drawable as BitmapDrawable).bitmap.let { starValue.getValue(it.getPixel(it.width / 2, it.height / 2)) }
    }

    @Test
    fun courseShowsCountsAndStarsThenListsItsMustWordsDrawnFromTheStrokeDatabase() {
        // The counts, stars and words below come from this user's data for course c1011.
        Host.login("13800000001")
        val select = select("c1011", "第1课 一 二 三")
        // Course c1011 has two must-learn words and one elective word.
        assertEquals("2个生字", select.findViewById<TextView>(R.id.compulsory_count).text)
        assertEquals("1个生字", select.findViewById<TextView>(R.id.elective_count).text)
        // The must-learn row (iv11 to iv13) sums to 2.5 stars and the elective row (iv21 to iv23)
        // to 1.0.
        assertEquals(2.5, select.run { stars(findViewById(R.id.iv11), findViewById(R.id.iv12), findViewById(R.id.iv13)) }, 0.0)
        assertEquals(1.0, select.run { stars(findViewById(R.id.iv21), findViewById(R.id.iv22), findViewById(R.id.iv23)) }, 0.0)
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.must_iv).visibility)

        // Uses the default category, the compulsory one.
        val list = list(select)
        Host.settle()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.com_iv).visibility)
        // Waits until at least two characters are drawn. Each one's parent is taken as its grid
        // cell, which holds hanz1 and the cell's stars.
        val cells = grid(list, 2).map { it.parent as View }
        // Stroke counts in grid order: one, then two, which matches 一 and 二.
        assertEquals(listOf(1, 2), cells.map { strokes(it.findViewById(R.id.hanz1)) })
        assertEquals(listOf(3.0, 2.0), cells.map { stars(it.findViewById(R.id.iv1), it.findViewById(R.id.iv2), it.findViewById(R.id.iv3)) })

        // Tapping the second cell opens that word's detail screen.
        cells[1].performClick()
        val word = shadowOf(list).nextStartedActivity
        assertEquals(WordDetailActivity::class.java.name, word.component!!.className)
        assertEquals("二", word.getParcelableExtra<WordBean>("wb")!!.word)
        // Three progress entries are passed along. mustLearnSize is 2, and bookSize is the 3 that
        // select() passed in.
        assertEquals(3, word.getParcelableArrayListExtra<WordProgress>("progressData")!!.size)
        assertEquals(listOf(2, 3), listOf("mustLearnSize", "bookSize").map { word.getIntExtra(it, 0) })
        assertEquals("第1课 一 二 三", word.getStringExtra("courseName"))
    }

    @Test
    fun electiveListHoldsOnlyElectiveWordsAndAnEmptyCategoryDoesNotOpen() {
        Host.login("13800000001")
        // Opens the elective category instead of the default one.
        val list = list(select("c1011", "第1课 一 二 三"), R.id.elective_layout)
        Host.settle()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.incom_iv).visibility)
        // The elective grid holds a single character with three strokes.
        assertEquals(listOf(3), grid(list).map { strokes(it) })

        // Course c1031 has no elective words, so its count reads zero.
        val noElective = select("c1031", "第1课 口 日")
        assertEquals("0个生字", noElective.findViewById<TextView>(R.id.elective_count).text)
        noElective.findViewById<View>(R.id.elective_layout).performClick()
        Host.settle()
        // Null because nothing was started, even after settling.
        assertNull(shadowOf(noElective).nextStartedActivity)
    }

    @Test
    fun sixteenWordsMakeTwoPagesOfFifteenAndOne() {
        Host.login("13800000001")
        // Adds 14 must-learn words to course c1013 with wordOrder 11 to 24. Together with the
        // course's own must-learn words, the grid waits for 16.
        for (n in 1..14) Host.server.words["x$n"] = JsonObject().apply {
            addProperty("id", "x$n"); addProperty("word", "日"); addProperty("courseId", "c1013"); addProperty("bookId", "b101")
            addProperty("isMustLearn", true); addProperty("wordOrder", 10 + n)
        }
        val list = list(select("c1013", "第3课 大 口 日"))
        grid(list, 16)
        val pager = list.findViewById<ViewPager>(R.id.vp)
        // At 15 words per page, 16 words make pages of 15 and 1, so the adapter counts 2.
        assertEquals(2, pager.adapter!!.count)
        // Sorted because the pager's child order need not follow page order.
        assertEquals(listOf(1, 15), (0 until pager.childCount).map { hanz(pager.getChildAt(it)).size }.sorted())
    }

    @Test
    fun aWordListClosedBeforeItsGridIsDrawnClosesQuietly() {
        Host.login("13800000001")
        val select = select("c1011", "第1课 一 二 三")
        // Same as list(), but it keeps the controller so the screen can be destroyed later.
        select.findViewById<View>(R.id.compulsory_layout).performClick()
        val c = Robolectric.buildActivity(StudyWordListActivity::class.java, await { shadowOf(select).nextStartedActivity }).setup()
        grid(c.get(), 2)
        // The page fragment that draws the grid.
        val page = c.get().supportFragmentManager.fragments.first { it is StudyWordListFragment } as StudyWordListFragment
        // Asks the page to update with an empty progress list. The loop below waits for the work
        // this posts.
        page.updateProgress(ArrayList())
        val end = System.currentTimeMillis() + 10000
        // Waits up to ten seconds, for as long as the main looper stays idle, that is, until a
        // message has been posted to it.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        Thread.sleep(300) // the worker has read its words and posted its message
        // Destroying before settling lets the posted message run only after the page is detached.
        c.destroy()
        Host.settle()
        // The page must end up with no activity, and the settle must not throw.
        assertNull(page.activity)
    }
}
