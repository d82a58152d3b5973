/*
 * Robolectric tests follow the launcher from the first run through the guide pager and the consent
 * dialog, to the hand-off to WelcomeActivity or MainActivity. The preferences isFirst and
 * agreeProtocol, read and written with SPUtils, choose which path a launch takes. Whether
 * Host.login has run decides between the welcome and main screens. launch builds the activity and
 * settles once, and each test settles further before reading the latest dialog or the next started
 * activity.
 */
package com.dorvodex.arthour.activity

import android.os.Bundle
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J01: guide, consent and splash. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
    }

    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also { Host.settle() }

    @Test
    fun firstRunShowsThreeGuidePagesThenConsentThenWelcome() {
        val launcher = launch()
        val vp = launcher.findViewById<ViewPager>(R.id.vp)
        assertEquals(View.VISIBLE, vp.visibility)
        assertEquals(3, vp.adapter!!.count)
        // The consent dialog is looked for only after the pager reaches its last page, index 2 of
        // 3.
        vp.currentItem = 2
        Host.settle(2000)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.agree).performClick()
        Host.settle()
        assertTrue(SPUtils.get(ctx, "agreeProtocol", false) as Boolean)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun leavingDuringTheSplashAsksForConsentOnReturn() {
        SPUtils.put(ctx, "isFirst", false)
        val c = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        Host.settle()
        // Stopping and saving state while the splash waits, then restarting, must still end with
        // the consent dialog shown.
        c.pause().stop().saveInstanceState(Bundle())
        Host.settle(3000)
        c.restart().resume()
        Host.settle(3000)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.agree))
    }

    @Test
    fun decliningTheConsentClosesTheLauncher() {
        SPUtils.put(ctx, "isFirst", false)
        val launcher = launch()
        Host.settle(3000)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.disagree).performClick()
        // Declining finishes the launcher at once, with no settle in between, and leaves
        // agreeProtocol at its default of false.
        assertTrue(launcher.isFinishing)
        assertEquals(false, SPUtils.get(ctx, "agreeProtocol", false))
    }

    @Test
    fun laterRunsOpenWelcomeWithoutSessionAndMainWithOne() {
        SPUtils.put(ctx, "isFirst", false)
        SPUtils.put(ctx, "agreeProtocol", true)
        val guest = launch()
        Host.settle(3000)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        // The same launch path opens MainActivity once a session exists.
        Host.login("13800000001")
        val member = launch()
        Host.settle(3000)
        assertEquals(MainActivity::class.java.name, shadowOf(member).nextStartedActivity.component!!.className)
    }
}
