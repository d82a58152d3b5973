package com.dorvodex.arthour.fragments

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import java.text.SimpleDateFormat
import java.util.Locale
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.ImagePagerActivity
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.activity.VideoPlayer2Activity
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.dorvodex.arthour.fragments.Works.WS1
import com.dorvodex.arthour.fragments.Works.WS2
import com.dorvodex.arthour.fragments.Works.click
import com.dorvodex.arthour.fragments.Works.sent
import com.dorvodex.arthour.fragments.Works.text
import com.dorvodex.arthour.fragments.Works.voices
import com.dorvodex.arthour.fragments.Works.VOICE

/** Shared by this tests (J20-J23): seed texts, clicks and reads, intents as sent, voice stand-ins. */
internal object Works {
    const val WS1 = "今天练了“一 二 三”"
    const val WS2 = "大口日，写得越来越好"

    /** The intent as the receiving screen gets it: through a parcel, as the system hands it on. */
    fun sent(i: Intent): Intent {
        val p = Parcel.obtain()
        i.writeToParcel(p, 0)
        p.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(p).also { p.recycle() }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun click(v: View, id: Int) = v.findViewById<View>(id).performClick().also { Host.settle() }
    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { Host.settle() }

    /** Voice comments of the seed comments, as the media stand-in knows them (75 s each, shown mm:ss in local time). */
    val VOICE: String get() = SimpleDateFormat("mm:ss", Locale.CHINA).format(75000L)

    fun voices() = Host.server.comments.values.forEach {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it["voiceComments"].asString), ShadowMediaPlayer.MediaInfo(75000, 0))
    }
}

/** The main shell opened on the works circle tab, and the circle's rows found by their text. */
internal class WorksCircle {
    val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val a: MainActivity get() = main.get()

    init {
        Host.settle()
        while (shadowOf(a).nextStartedActivity != null) Unit
        a.findViewById<View>(R.id.friend_btn).performClick()
        Host.settle()
    }

    val view: View get() = a.supportFragmentManager.fragments.first { it is FriendFragment }.view!!
    val list: RecyclerView get() = view.findViewById(R.id.recycler_v)

    fun row(brief: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.fcontent_tv).text == brief }
}

/** J20: the works circle. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class FriendFragmentTest {
    @Before
    fun server() = Host.fresh()

    private fun flowers(writingId: String) =
        Host.server.workCollections.values.count { it["userId"].asString == "u1" && it["writingId"].asString == writingId }

    @Test
    fun aWorkPagerOpenedWithoutItsCircleShowsTheImage() {
        val urls = arrayListOf(Host.server.works["ws2"]!!["writingImages"].asJsonArray[0].asString)
        val a = Robolectric.buildActivity(ImagePagerActivity::class.java,
            Intent().putStringArrayListExtra("image_urls", urls).putExtra("method", "work")).setup().get()
        assertEquals(listOf(View.VISIBLE, "1/1"), listOf(a.findViewById<View>(R.id.card_view).visibility, text(a, R.id.indicator)))
    }

    @Test
    fun likeUnlikeCommentWithVoiceAndImagesInTheirPager() {
        Host.login("13800000001")
        voices()
        val c = WorksCircle()
        assertEquals(4, c.list.adapter!!.itemCount)
        assertEquals("小红", text(c.row(WS2), R.id.fname_tv))
        assertEquals("小明-实验小学", text(c.row("作业：第2课"), R.id.fname_tv))

        click(c.row(WS2), R.id.collect_layout)
        click(c.row(WS1), R.id.collect_layout)
        assertEquals(listOf(1, 0), listOf(flowers("ws2"), flowers("ws1")))
        assertEquals(listOf("1", "0"), listOf(text(c.row(WS2), R.id.flower_tv), text(c.row(WS1), R.id.flower_tv)))

        click(c.row(WS1), R.id.show_btn)
        val ws1 = c.row(WS1)
        assertEquals(View.VISIBLE, ws1.findViewById<View>(R.id.comment_layout).visibility)
        assertEquals(listOf("李老师", "作业评分：4分", "横画平稳，继续加油！", VOICE),
            listOf(R.id.teacher_name_tv, R.id.score_tv, R.id.comment_tv, R.id.audio_length).map { text(ws1, it) })

        click(ws1, R.id.teacher_singlepic_riv)
        val view = Robolectric.buildActivity(ImagePagerActivity::class.java, sent(shadowOf(c.a).nextStartedActivity)).setup().get()
        assertEquals(View.GONE, view.findViewById<View>(R.id.card_view).visibility)
        assertEquals("1/1", text(view, R.id.indicator))

        click(c.row(WS2), R.id.singlepic_riv)
        val work = Robolectric.buildActivity(ImagePagerActivity::class.java, sent(shadowOf(c.a).nextStartedActivity)).setup().get()
        assertEquals(listOf("小红", "1"), listOf(text(work, R.id.name_tv), text(work, R.id.hot_tv)))
        click(work, R.id.flower)
        assertEquals(0, flowers("ws2"))
        assertEquals("0", text(work, R.id.hot_tv))
        c.main.pause().resume()
        Host.settle()
        assertEquals("0", text(c.row(WS2), R.id.flower_tv))
    }

    @Test
    fun videoCommentOpensThePlayerOwnWorkDeletedOnConfirm() {
        Host.login("13800000001")
        voices()
        val c = WorksCircle()
        assertEquals(View.GONE, c.row(WS1).findViewById<View>(R.id.delete_btn).visibility)
        click(c.row("作业：第1课"), R.id.show_btn)
        click(c.row("作业：第1课"), R.id.videoF)
        val video = shadowOf(c.a).nextStartedActivity
        assertEquals(VideoPlayer2Activity::class.java.name, video.component!!.className)
        assertEquals(Host.server.comments["tc2"]!!["commentVideo"].asString, video.getStringExtra("url"))

        click(c.row("作业：第2课"), R.id.delete_btn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_btn).performClick()
        Host.settle()
        assertNull(Host.server.works["ws4"])
        assertEquals(3, c.list.adapter!!.itemCount)
    }

    @Test
    fun aVoiceStoppedByOpeningAnotherCommentPlaysAgainOnItsNextTap() {
        Host.login("13800000001")
        val played = ArrayList<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(75000, 0) }
        val c = WorksCircle()
        click(c.row(WS1), R.id.show_btn)
        click(c.row(WS1), R.id.audio_layout)
        click(c.row("作业：第1课"), R.id.show_btn)
        click(c.row(WS1), R.id.audio_layout)
        assertEquals(DataSource.toDataSource(Host.server.comments["tc1"]!!["voiceComments"].asString), played.last())
    }

    @Test
    fun aCommentThatArrivesAfterAPullToRefreshGoesToItsOwnRow() {
        Host.login("13800000001")
        voices()
        val c = WorksCircle()
        Host.server.works.remove("ws2")
        Host.server.works.remove("ws4")
        c.row("作业：第1课").findViewById<View>(R.id.show_btn).performClick()
        val s = c.view.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 1100f, MotionEvent.ACTION_MOVE to 2000f, MotionEvent.ACTION_UP to 2000f))
            s.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        Host.settle()
        assertEquals(2, c.list.adapter!!.itemCount)
        assertEquals(View.GONE, c.row(WS1).findViewById<View>(R.id.comment_layout).visibility)
    }

    @Test
    fun aGuestsFlowerAndPublishAskForALogin() {
        MyApplication.isGuest = true
        val c = WorksCircle()
        assertEquals(4, c.list.adapter!!.itemCount)
        click(c.row(WS2), R.id.collect_layout)
        assertEquals(LoginSelectActivity::class.java.name, shadowOf(c.a).nextStartedActivity.component!!.className)
        assertFalse(Host.server.workCollections.values.any { it["writingId"].asString == "ws2" })
        click(c.view, R.id.right_btn)
        assertEquals(LoginSelectActivity::class.java.name, shadowOf(c.a).nextStartedActivity.component!!.className)
    }
}
