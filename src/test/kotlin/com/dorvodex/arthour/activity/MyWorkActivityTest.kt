/*
 * Robolectric tests drive the works list of user 13800000002: showing a teacher's comment, playing
 * its voice, opening its picture, and deleting a work only after confirmation. The helpers
 * imported from Works supply the expected texts, the clicks and the voice setup. rows reads the
 * laid-out children of the list, and the tall h4000dp qualifier gives the list room to lay those
 * rows out. One test reads the activity's lazily created MediaPlayer through reflection to check
 * that destroying the screen ends it.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.fragments.Works.WS1
import com.dorvodex.arthour.fragments.Works.WS2
import com.dorvodex.arthour.fragments.Works.click
import com.dorvodex.arthour.fragments.Works.sent
import com.dorvodex.arthour.fragments.Works.text
import com.dorvodex.arthour.fragments.Works.voices
import com.dorvodex.arthour.fragments.Works.VOICE
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import xyz.doikki.videoplayer.player.VideoView

/** J22: my works, deleting one, and the teacher's comments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class MyWorkActivityTest {
    @Before
    fun server() {
        Host.fresh()
        voices()
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(MyWorkActivity::class.java, intent).setup().get().also { Host.settle() }

    private fun rows(a: MyWorkActivity) = a.findViewById<RecyclerView>(R.id.common_list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /**
     * first throws if no row shows the given brief, which fails the test.
     */
    private fun row(a: MyWorkActivity, brief: String) = rows(a).first { text(it, R.id.fcontent_tv) == brief }

    private fun answer(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        Host.settle()
    }

    @Test
    fun openingAnotherCommentStopsThePlayingVoiceAndClosingReleasesThePlayer() {
        Host.login("13800000002")
        // Giving ws2 the comment tc2 lets both works open a comment, so the test can switch from
        // one comment to the other.
        Host.server.works["ws2"]!!.addProperty("commentId", "tc2")
        val c = Robolectric.buildActivity(MyWorkActivity::class.java, Intent()).setup()
        Host.settle()
        val mine = c.get()
        click(row(mine, WS1), R.id.show_btn)
        click(row(mine, WS1), R.id.audio_layout)
        // playingPosition 1 is WS1's row, the second in the list. Opening the other comment resets
        // it to -1.
        assertEquals(1, mine.playingPosition)
        click(row(mine, WS2), R.id.show_btn)
        assertEquals(-1, mine.playingPosition)
        // mp is a by-lazy property, so its field holds the Lazy delegate and the player is read
        // through value.
        val mp = (MyWorkActivity::class.java.getDeclaredField("mp\$delegate").apply { isAccessible = true }.get(mine) as Lazy<*>).value as MediaPlayer
        c.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).state)
    }

    @Test
    fun myWorksWithAVoiceCommentAndADeleteOnlyOnConfirm() {
        Host.login("13800000002")
        val mine = open(Intent())
        assertEquals("我的作品", text(mine, R.id.title_tv))
        assertEquals(listOf(WS2, WS1), rows(mine).map { text(it, R.id.fcontent_tv) })
        // Without a commentId, WS2's show button is gone.
        assertEquals(View.GONE, row(mine, WS2).findViewById<View>(R.id.show_btn).visibility)

        click(row(mine, WS1), R.id.show_btn)
        val ws1 = row(mine, WS1)
        assertEquals(listOf("李老师", "作业评分：4分", "横画平稳，继续加油！", VOICE),
            listOf(R.id.teacher_name_tv, R.id.score_tv, R.id.comment_tv, R.id.audio_length).map { text(ws1, it) })
        click(ws1, R.id.teacher_singlepic_riv)
        val pics = shadowOf(mine).nextStartedActivity
        assertEquals(listOf("view", Host.server.comments["tc1"]!!["commentImages"].asJsonArray[0].asString),
            listOf(pics.getStringExtra("method"), pics.getStringArrayListExtra("image_urls")!![0]))

        click(row(mine, WS2), R.id.delete_btn)
        // Cancelling keeps ws2 on the server. Only confirming removes it and drops its row from
        // the list.
        answer(R.id.cancel_btn)
        assertNotNull(Host.server.works["ws2"])
        click(row(mine, WS2), R.id.delete_btn)
        answer(R.id.confirm_btn)
        assertNull(Host.server.works["ws2"])
        assertEquals(listOf(WS1), rows(mine).map { text(it, R.id.fcontent_tv) })
    }

}
