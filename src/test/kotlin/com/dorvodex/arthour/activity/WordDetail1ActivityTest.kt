/*
 * Covers the character lookup screen: whether a character opens or is locked, buying it with
 * coins, and its list of video cards. Each test resets Host, logs in one of two test users and
 * opens WordDetail1Activity with a key. It waits on the prepareDB flag in SPUtils because the
 * shipped databases are copied off the main thread. Buying goes through the video button, which
 * shows an InputPasswordDialog tagged ipd, and the user record on Host.server is then checked for
 * coins and bought words. Video cards are built as WordDetailListActivity from the started intent
 * and tapped in its RecyclerView, and the intents they start are read for the video id and auth.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.entity.InitialEntity
import com.dorvodex.arthour.dialog.InputPasswordDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.SPUtils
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

/** J18: look up a character (WordDetail1Activity), buy its videos with coins, its video cards (WordDetailListActivity). */
@RunWith(RobolectricTestRunner::class)
class WordDetail1ActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the record as the server's requests have left it.
     */
    private val u1 get() = Host.server.user("13800000001")

    @Before
    fun server() {
        Host.fresh()
    }

    /** Opens the word as HanziSearchActivity does and waits for the shipped databases to be copied. */
    private fun open(key: String): WordDetail1Activity {
        // The controller is kept so a test can drive the screen through pause, stop and destroy.
        val a = Robolectric.buildActivity(WordDetail1Activity::class.java, Intent(ctx, WordDetail1Activity::class.java).putExtra("key", key)).setup()
            .also { controller = it }.get()
        // Polls the prepareDB flag every 10 ms for up to 20 seconds. If the flag never turns true,
        // the test goes on and fails later on the screen's content.
        val end = System.currentTimeMillis() + 20000
        while (!(SPUtils.get(ctx, "prepareDB", false) as Boolean) && System.currentTimeMillis() < end) Thread.sleep(10)
        Host.settle()
        return a
    }

    private lateinit var controller: ActivityController<WordDetail1Activity>

    private fun text(a: WordDetail1Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: WordDetail1Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Taps the video button of a locked word and enters [pwd] in the trade-password dialog. */
    private fun buy(a: WordDetail1Activity, pwd: String?) {
        a.findViewById<View>(R.id.video_layout).performClick()
        Host.settle()
        // With null, only the tap happens, for cases where no dialog should appear.
        if (pwd == null) return
        // The dialog is looked up in the platform fragmentManager, not supportFragmentManager.
        val d = (a.fragmentManager.findFragmentByTag("ipd") as InputPasswordDialog).dialog!!
        d.findViewById<EditText>(R.id.pwd_et).setText(pwd)
        d.findViewById<View>(R.id.confirm_btn).performClick()
        Host.settle()
    }

    private fun cards(intent: Intent): WordDetailListActivity =
        Robolectric.buildActivity(WordDetailListActivity::class.java, intent).setup().get().also { Host.settle() }

    private fun RecyclerView.tap(position: Int) {
        // Scrolls first so the row is laid out. findViewHolderForAdapterPosition gives null for a
        // row that is not laid out, and the !! turns that into a failure.
        scrollToPosition(position)
        Host.settle(100)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Host.settle()
    }

    @Test
    fun boughtCharacterShowsItsInfoAndVideoCardsThatOpenThePlayer() {
        Host.login("13800000001")
        val a = open("大")
        // Radical, stroke count and structure of 大.
        assertEquals(listOf("大", "3", "单一结构"), listOf(text(a, R.id.pianpang), text(a, R.id.bihua), text(a, R.id.jiegou)))
        assertTrue(shown(a, R.id.enable_layout))
        a.findViewById<View>(R.id.video_layout).performClick()
        val list = cards(shadowOf(a).nextStartedActivity)
        assertEquals("“大”字的教学视频", list.findViewById<TextView>(R.id.title_tv).text.toString())
        // Three teacher labels among the cards: two from one teacher and one from another.
        assertEquals(listOf("李老师", "李老师", "王老师"), Host.texts(list).filter { it.endsWith("老师") })
        list.findViewById<RecyclerView>(R.id.card_list).tap(1)
        val play = shadowOf(list).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        // The second card plays word w11's video in course c1041.
        assertEquals(listOf("vw-w11", "w11", "c1041"), listOf(play.getStringExtra("vid"), play.getStringExtra("wordId"), play.getStringExtra("courseId")))
        assertTrue(play.getStringExtra("auth")!!.isNotEmpty())
    }

    @Test
    fun lockedCharacterIsBoughtWithCoinsBehindTheTradePassword() {
        Host.login("13800000001")
        // Fills MyApplication.initialData from the server before the screen opens. Errors are
        // ignored.
        Api.getInitialData(object : Cback<InitialEntity> {
            override fun onSuccess(data: InitialEntity) { MyApplication.initialData = data.data }
            override fun onErr(errCode: Int, errorDesc: String) {}
        })
        // Two other characters are already used as trials, so 日 opens locked.
        u1.tryWords.addAll(listOf("十", "人"))
        val a = open("日")
        assertTrue(shown(a, R.id.disable_layout))
        // The price shown is 10 coins.
        assertEquals("10.0妙币", text(a, R.id.price_tv))
        // Five characters are refused on length, with a toast.
        buy(a, "abc12")
        assertEquals("请输入6位交易密码", ShadowToast.getTextOfLatestToast())
        (a.fragmentManager.findFragmentByTag("ipd") as InputPasswordDialog).dismiss()
        buy(a, "abc124")
        assertEquals("交易密码错误", ShadowToast.getTextOfLatestToast())
        buy(a, "abc123")
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast())
        // The 10-coin price is taken from the user's coins, leaving 90.
        assertEquals(90, u1.coins)
        // The purchase is recorded as the last bought word.
        assertEquals("日", u1.boughtWords.last().get("wordName").asString)
        assertTrue(shown(a, R.id.enable_layout))
    }

    @Test
    fun buyingIsRefusedWithoutTradePasswordOrCoins() {
        Host.login("13800000002")
        // The second user gets the same used-up trials and has no trade password at first.
        u2().tryWords.addAll(listOf("十", "人"))
        val a = open("日")
        // No dialog opens, and a toast asks for a trade password to be set first.
        buy(a, null)
        assertEquals("请先去个人信息-设置交易密码", ShadowToast.getTextOfLatestToast())
        assertNull(a.fragmentManager.findFragmentByTag("ipd"))
        // The password is set straight on the server record. With only 5 coins, the 10-coin price
        // is refused and nothing is taken.
        u2().tradePassword = "abc123"
        buy(a, "abc123")
        assertEquals("妙币余额不足", ShadowToast.getTextOfLatestToast())
        assertEquals(5, u2().coins)
        assertTrue(shown(a, R.id.disable_layout))
    }

    private fun u2() = Host.server.user("13800000002")

    @Test
    fun trialsAndUnknownCharacters() {
        Host.login("13800000001")
        val a = open("日")
        assertTrue(shown(a, R.id.enable_layout))
        a.findViewById<View>(R.id.video_layout).performClick()
        val list = cards(shadowOf(a).nextStartedActivity)
        // The card at position 2 is 日's own video. Tapping it records 日 as tried.
        list.findViewById<RecyclerView>(R.id.card_list).tap(2)
        assertEquals(setOf("日"), u1.tryWords)
        assertEquals("vw-w20", shadowOf(list).nextStartedActivity.getStringExtra("vid"))

        // With 十 also tried, 日 still opens because it was tried already, while 人 opens locked.
        u1.tryWords.add("十")
        assertTrue(shown(open("日"), R.id.enable_layout))
        assertTrue(shown(open("人"), R.id.disable_layout))
        // 家 is unknown, so none_tv shows and the video button starts nothing.
        val none = open("家")
        assertTrue(shown(none, R.id.none_tv))
        none.findViewById<View>(R.id.video_layout).performClick()
        assertNull(shadowOf(none).nextStartedActivity)
    }

    @Test
    fun voicesPlayedAreReleasedWhenReplacedAndOnLeaving() {
        Host.login("13800000001")
        // Every media source reports a length of 1000 ms and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val players = ArrayList<ShadowMediaPlayer>()
        // Records each MediaPlayer as it is created, so its final state can be checked.
        ShadowMediaPlayer.setCreateListener { _, p -> players.add(p) }
        val voice = open("二").findViewById<RecyclerView>(R.id.voice_list).getChildAt(0)
        // The second tap makes a new player that replaces the first. Destroying the screen then
        // releases the second, so both end in END.
        voice.performClick()
        voice.performClick()
        controller.pause().stop().destroy()
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
    }

    @Test
    fun fifthCardHasItsOwnAuthSlot() {
        Host.login("13800000001")
        // Five words, so that a card at position 4 exists. Each video id is "vw-" plus the word
        // id.
        val words = ArrayList((listOf("w06", "w11", "w18", "w01", "w02")).map { WordBean(wordId = it, videoUrl = "vw-$it", courseId = "c") })
        val list = cards(Intent(ctx, WordDetailListActivity::class.java).putExtra("key", "大").putExtra("words", words).putExtra("flag", 1))
        // Position 4 is the fifth card, and its intent must carry vw-w02.
        list.findViewById<RecyclerView>(R.id.card_list).tap(4)
        assertEquals("vw-w02", shadowOf(list).nextStartedActivity.getStringExtra("vid"))
    }
}
