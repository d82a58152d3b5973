/*
 * Tests the per-word study screen of a course, opened the way the word list opens it. open builds
 * the WordBean from the word's record on Host.server, starts WordDetailActivity with fixed course
 * extras, and settles the screen's requests. It then polls until the stroke count is bound,
 * because the databases are copied off the main thread. Clicks go through started(), which settles
 * and returns the intent the click started, or null. The tests check dictionary info, voice
 * playback and release, the practice, demonstration and video intents, and the trial gate for a
 * user who has not bought the book.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.activity.CourseWords.await
import com.dorvodex.arthour.activity.CourseWords.strokes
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** J15: learning one word of a course. */
@RunWith(RobolectricTestRunner::class)
class WordDetailActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    /** Opens the word the way StudyWordListFragment does, with the word as /word/get_course_list gives it. */
    private fun open(wordId: String, isTry: Boolean): WordDetailActivity {
        // !! fails at once on a word id the server does not hold.
        val w = Host.server.words[wordId]!!
        val wb = WordBean(wordId = wordId, word = w["word"].asString, courseId = w["courseId"].asString, bookId = w["bookId"].asString,
            isMustLearn = w["isMustLearn"].asBoolean, videoUrl = w["videoUrl"].asString)
        // mustLearnSize 2 and bookSize 3 match the course named here.
        val i = Intent(RuntimeEnvironment.getApplication(), WordDetailActivity::class.java).putExtra("wb", wb).putExtra("type", "normal")
            .putExtra("isTry", isTry).putExtra("mustLearnSize", 2).putExtra("bookSize", 3).putExtra("courseName", "第1课 一 二 三")
        // The controller is kept for the lifecycle calls at the end of a test.
        val a = Robolectric.buildActivity(WordDetailActivity::class.java, i).setup().also { controller = it }.get()
        // The screen's requests (the trial data among them) finish and their answers run before it is read.
        Host.settle()
        // The databases are copied on a thread of their own before the screen binds.
        return await { a.takeIf { it.findViewById<TextView>(R.id.bihua).text.isNotEmpty() } }
    }

    private lateinit var controller: ActivityController<WordDetailActivity>

    private fun started(a: WordDetailActivity, id: Int): Intent? {
        a.findViewById<View>(id).performClick()
        Host.settle()
        // Null when the click started nothing, which the gate tests rely on.
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun boughtWordShowsDictionaryInfoAndStrokesAndOpensPracticeDemoAndVideo() {
        Host.login("13800000001")
        val played = ArrayList<DataSource>()
        // Collects each data source that is prepared, and reports each one as 1000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
        val word = open("w02", false)
        assertEquals(listOf("二", "2", "单一结构"), listOf(R.id.pianpang, R.id.bihua, R.id.jiegou).map { word.findViewById<TextView>(it).text.toString() })
        assertEquals("数目，一加一的和。", word.findViewById<TextView>(R.id.words_tv).text.toString())
        // hanz1 received two stroke paths for 二.
        assertEquals(2, strokes(word.findViewById(R.id.hanz1)))
        val voice = word.findViewById<RecyclerView>(R.id.voice_list).getChildAt(0)
        assertEquals("èr", voice.findViewById<TextView>(R.id.voice_tv).text)
        // Set after open, so only the players created by the voice taps are recorded.
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> players.add(p) }
        voice.performClick()
        // One voice tap prepares one source.
        assertEquals(1, played.size)
        word.findViewById<View>(R.id.word_layout).performClick()
        assertEquals(View.VISIBLE, word.findViewById<View>(R.id.word_content).visibility)

        val practice = started(word, R.id.write_layout)!!
        assertEquals(HanziActivity::class.java.name, practice.component!!.className)
        assertEquals(listOf("二", "w02", "c1011", "b101"), listOf("key", "wordId", "courseId", "bookId").map { practice.getStringExtra(it) })
        // The defaults are the opposite of the expected values, so a missing extra fails the
        // assertion.
        assertEquals(listOf(true, false), listOf(practice.getBooleanExtra("isMust", false), practice.getBooleanExtra("demonstration", true)))
        val demo = started(word, R.id.stoke_layout)!!
        // Demonstration sets both demonstration and play1. The defaults of false make a missing
        // extra fail.
        assertEquals(listOf("二", true, true), listOf(demo.getStringExtra("key"), demo.getBooleanExtra("demonstration", false), demo.getBooleanExtra("play1", false)))

        val video = started(word, R.id.video_layout)!!
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        assertEquals(listOf("vw-w02", "w02", "c1011", "b101"), listOf("vid", "wordId", "courseId", "bookId").map { video.getStringExtra(it) })
        assertTrue(video.getStringExtra("auth")!!.isNotEmpty())
        // A second voice tap creates a second player. Destroying the screen releases both, to END.
        voice.performClick()
        controller.pause().stop().destroy()
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
    }

    @Test
    fun aWordOfABookNotBoughtGetsNoVideo() {
        // The second user has not bought this book, so the auth request fails with a toast and no
        // player starts.
        Host.login("13800000002")
        assertNull(started(open("w01", false), R.id.video_layout))
        assertEquals("获取auth失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTrialOpensOneCourseVideoAndThenTheGateCloses() {
        Host.login("13800000002")
        // As a trial, the first word opens and its video starts.
        val first = open("w01", true)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.enable_layout).visibility)
        assertEquals(VideoPlayerActivity::class.java.name, started(first, R.id.video_layout)!!.component!!.className)
        // Another trial word in the same course still opens.
        assertEquals(View.VISIBLE, open("w02", true).findViewById<View>(R.id.enable_layout).visibility)
        // After that trial, w04 is gated: the open layout is gone, none_tv shows and the video
        // button starts nothing.
        val other = open("w04", true)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.enable_layout, R.id.none_tv).map { other.findViewById<View>(it).visibility })
        assertNull(started(other, R.id.video_layout))
    }
}
