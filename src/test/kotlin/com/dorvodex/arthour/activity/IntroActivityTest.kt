/*
 * Robolectric tests drive the intro list and three video-player screens, checking the URL each
 * player is bound to, its title and its play state. Setup resets Host and the player's
 * process-wide configuration before each test. start and control build an activity from an intent
 * and let Host settle. assertPlays reads the playing URL through reflection, because the view
 * keeps it in a private field of its superclass. The last test also checks that watching a word
 * video to the end records it in the logged-in user's progress on the server.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.doikki.videoplayer.player.VideoView
import xyz.doikki.videoplayer.player.VideoViewManager

/** J19: intro videos (IntroActivity) and the video players VideoPlayer2/3Activity (DKPlayer) and VideoPlayerActivity. */
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
        // The player settings are set once per process, by the launch (LauncherActivity → initConfig).
        VideoViewManager::class.java.getDeclaredField("sConfig").apply { isAccessible = true }.set(null, null)
        MyApplication.initConfig()
    }

    private fun <T : Activity> start(c: Class<T>, intent: Intent): T = control(c, intent).get()

    /**
     * control returns the ActivityController, so a test can drive later lifecycle steps such as
     * pause, resume and destroy; start does the same but returns the activity. The intent's
     * component is overwritten with class c, so callers can pass a bare intent or one forwarded
     * from another screen.
     */
    private fun <T : Activity> control(c: Class<T>, intent: Intent) =
        Robolectric.buildActivity(c, intent.setClass(ctx, c)).setup().also { Host.settle() }

    /** The player plays [url] and shows [title] in its attached controller. */
    private fun assertPlays(a: Activity, url: String, title: String) {
        val player = a.findViewById<VideoView>(R.id.player)
        assertEquals(title, player.findViewById<TextView>(R.id.title).text.toString())
        // mUrl is declared on VideoView's superclass, not on VideoView, so the field is looked up
        // there.
        assertEquals(url, VideoView::class.java.superclass.getDeclaredField("mUrl").apply { isAccessible = true }.get(player))
        assertNotEquals(VideoView.STATE_IDLE, player.currentPlayState)
    }

    @Test
    fun introListFromTheServerOpensItsVideo() {
        val a = start(IntroActivity::class.java, Intent())
        val list = a.findViewById<RecyclerView>(R.id.recyc)
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(Host.texts(a).containsAll(listOf("握笔姿势", "坐姿要领")))
        // Child 1 is the second of the three rows, the one expected to open intro2.mp4 under the
        // second title.
        list.getChildAt(1).performClick()
        val c = control(VideoPlayer2Activity::class.java, shadowOf(a).nextStartedActivity)
        assertPlays(c.get(), "${Host.server.base}/media/intro2.mp4", "坐姿要领")
        // Pausing and resuming must leave the same URL and title and a state that is not idle.
        c.pause().resume()
        assertPlays(c.get(), "${Host.server.base}/media/intro2.mp4", "坐姿要领")
    }

    @Test
    fun commentVideoPlaysInVideoPlayer3() {
        val url = "${Host.server.base}/media/tc2.mp4"
        val c = control(VideoPlayer3Activity::class.java, Intent().putExtra("url", url).putExtra("name", "详情"))
        assertPlays(c.get(), url, "详情")
        c.pause().stop().destroy()
        // After destroy the player is back to STATE_IDLE.
        assertEquals(VideoView.STATE_IDLE, c.get().findViewById<VideoView>(R.id.player).currentPlayState)
    }

    @Test
    fun wordVideoWatchedToTheEndIsStoredAsProgress() {
        Host.login("13800000001")
        val p = start(VideoPlayerActivity::class.java, Intent().putExtra("vid", "vw-w11").putExtra("auth", "a1")
            .putExtra("wordId", "w11").putExtra("courseId", "c1041"))
        p.onBackPressed()
        Host.settle()
        assertTrue(p.isFinishing)
        assertEquals(true, Host.server.user("13800000001").wordProgress["w11"]!!.get("isWatchedVideo").asBoolean)

        // An empty auth extra is expected to end in the expired-playAuth toast instead of a
        // playing video.
        start(VideoPlayerActivity::class.java, Intent().putExtra("vid", "vw-w11").putExtra("auth", ""))
        assertEquals("playAuth已过期，请返回重试", ShadowToast.getTextOfLatestToast())
    }
}
