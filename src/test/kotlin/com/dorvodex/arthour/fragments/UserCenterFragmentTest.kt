/*
 * Checks the personal centre tab for a logged-in user and for a guest, and that an error answered
 * after the activity is destroyed causes no failure. mine() builds MainActivity, clicks the mine
 * button and returns UserCenterFragment's view. started() pops the next started intent and reduces
 * it to the simple class name, or null when nothing started.
 */
package com.dorvodex.arthour.fragments

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** J25: the personal centre (我的), the main shell's last tab. */
@RunWith(RobolectricTestRunner::class)
class UserCenterFragmentTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun mine(): Pair<MainActivity, View> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        a.findViewById<View>(R.id.mine_btn).performClick()
        Host.settle()
        return a to a.supportFragmentManager.findFragmentByTag("mtag_" + UserCenterFragment::class.java.name)!!.view!!
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun started(a: MainActivity) = shadowOf(a).nextStartedActivity?.component?.className?.substringAfterLast('.')

    @Test
    fun userDataEfficiencyRingAndEveryRowOpensItsScreen() {
        // This week's efficiency, under the server's week key (the app's: YEAR-WEEK_OF_YEAR).
        val c = Calendar.getInstance()
        // Set before Host.login and before the screen is built; the five values 60, 5, 0, 10 and 1
        // reappear, in order, as the numerators of the efficiency rows checked below.
        Host.server.user("13800000001").efficiency["${c.get(Calendar.YEAR)}-${c.get(Calendar.WEEK_OF_YEAR)}"] = intArrayOf(60, 5, 0, 10, 1)
        Host.login("13800000001")
        val (a, v) = mine()
        assertEquals(listOf("小明", "三年级(上)", "100个", "4", "4", "4", "54", "68分"), listOf(R.id.nick_tv, R.id.grade_tv, R.id.coins_tv,
            R.id.days_tv, R.id.char_count_tv, R.id.flower_tv, R.id.currscore, R.id.lastweek).map { text(v, it) })
        val list = v.findViewById<ListView>(R.id.efficiency)
        // Each row is built by calling adapter.getView directly with no convertView, so the check
        // does not depend on which rows the ListView has laid out.
        assertEquals(listOf("学习时长 60/120分", "学习天数 5/5天", "分享打卡 0/3次", "三星闯关 10/10字", "识字闯关 1/5字"),
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list).let { r -> text(r, R.id.subt_tv) + " " + text(r, R.id.subt1_tv) } })

        val rows = listOf(R.id.mywork to "MyWork", R.id.collect_layout to "MyCollection", R.id.order_layout to "MyOrder",
            R.id.invite_layout to "Invite", R.id.setting_layout to "UserInfo", R.id.more_history to "StudyHistory",
            R.id.setting1_layout to "Setting", R.id.mission_layout to "Mission", R.id.coins_layout to "MyCoins",
            R.id.recording to "MyRecording", R.id.msg_iv to "MessageCenter", R.id.grouping_layout to "MyGrouping", R.id.help_layout to "HelpCenter")
        // No Host.settle() runs between a click and its check, so each row must start its screen
        // synchronously.
        for ((row, screen) in rows) {
            v.findViewById<View>(row).performClick()
            assertEquals(screen + "Activity", started(a))
            Thread.sleep(510) // the rows drop a second tap within 500 ms
        }
        v.findViewById<View>(R.id.nearyby_layout).performClick()
        Host.settle()
        val partner = shadowOf(a).nextStartedActivity
        // The partner row opens StaticWebActivity with the url taken from the image field of the
        // first entry in the seed's partners array.
        assertEquals(listOf("StaticWebActivity", Host.server.seed.getAsJsonArray("partners")[0].asJsonObject["image"].asString),
            listOf(partner.component!!.className.substringAfterLast('.'), partner.getStringExtra("url")))
    }

    @Test
    fun anErrorAnsweredAfterTheScreenIsClosedIsDropped() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.settle()
        // The main looper is idled while the lock on Host.server is held, so the tab's request
        // goes out inside this block.
        synchronized(Host.server) { // the server answers the tab's request (请登录) once the tab is shown
            controller.get().findViewById<View>(R.id.mine_btn).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Busy-waits in 5 ms steps until Host.pool reports no active task before the activity is
        // torn down.
        while (Host.pool.activeCount > 0) Thread.sleep(5)
        controller.pause().stop().destroy() // the user leaves before the answer is shown
        // This last settle runs whatever was still queued for the destroyed screen; the test makes
        // no assertion and passes only if that throws nothing.
        Host.settle()
    }

    @Test
    fun guestsGetTheOverlayAndTheLoginScreen() {
        MyApplication.isGuest = true
        val (a, v) = mine()
        // A guest is sent to the login screen on opening the tab, and the nologin overlay is
        // visible and clickable, so it takes the touches meant for the rows beneath it.
        assertEquals("LoginSelectActivity", started(a))
        val overlay = v.findViewById<View>(R.id.nologin_layout)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(overlay.isClickable)
    }
}
