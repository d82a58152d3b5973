package com.dorvodex.arthour.activity

import android.app.DialogFragment
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.dialog.HotspotDialog
import com.dorvodex.arthour.dialog.UpdateDialog
import com.dorvodex.arthour.fragments.CourseFragment
import com.dorvodex.arthour.fragments.FriendFragment
import com.dorvodex.arthour.fragments.HomePageFragment
import com.dorvodex.arthour.fragments.ShopFragment
import com.dorvodex.arthour.fragments.UserCenterFragment
import com.dorvodex.arthour.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J05: the main shell — five tabs, the version check, the initial data with its campaign popup, links. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
    }

    private fun open(i: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { Host.settle() }

    private fun dialogs(a: MainActivity) = a.fragmentManager.fragments.filterIsInstance<DialogFragment>().map { it.javaClass }

    private fun tapCover(a: MainActivity): Intent {
        (a.fragmentManager.findFragmentByTag("hd") as DialogFragment).dialog!!.findViewById<View>(R.id.cover_riv).performClick()
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun tabsSwitchAndTheCampaignPopupOpensItsBook() {
        Host.login("13800000001")
        val a = open()
        assertEquals(listOf(HotspotDialog::class.java), dialogs(a))
        assertEquals("act1", SPUtils.get(ctx, "tipId", ""))
        // The welcome image is downloaded once and kept for the launcher's splash.
        val image = MyApplication.initialData!!.startImage
        val end = System.currentTimeMillis() + 20000
        while (SPUtils.get(ctx, "welcomeUrl", "") != image && System.currentTimeMillis() < end) Host.settle()
        assertEquals(image, SPUtils.get(ctx, "welcomeUrl", ""))
        assertTrue(java.io.File(SPUtils.get(ctx, "welcome", "") as String).isFile)
        val book = tapCover(a)
        assertEquals(BookDetailActivity::class.java.name, book.component!!.className)
        assertEquals("b101", book.getStringExtra("bookId"))

        val tabs = listOf(R.id.home_btn to HomePageFragment::class.java, R.id.course_btn to CourseFragment::class.java,
            R.id.shop_btn to ShopFragment::class.java, R.id.friend_btn to FriendFragment::class.java,
            R.id.mine_btn to UserCenterFragment::class.java)
        for ((button, shown) in tabs.reversed()) {
            a.findViewById<View>(button).performClick()
            Host.settle()
            val visible = tabs.mapNotNull { a.supportFragmentManager.findFragmentByTag("mtag_" + it.second.name) }.filter { !it.isHidden }
            assertEquals(listOf(shown), visible.map { it.javaClass })
        }
        assertNull(shadowOf(a).nextStartedActivity)

        // The popup shows once per campaign id; the next start, with the initial data already cached, skips it.
        assertEquals(emptyList<Class<*>>(), dialogs(open()))
    }

    @Test
    fun cachedInitialDataStillShowsAWorkingPopup() {
        open()
        assertTrue(MyApplication.initialData != null)
        SPUtils.put(ctx, "tipId", "")
        val a = open()
        assertEquals(listOf(HotspotDialog::class.java), dialogs(a))
        assertEquals("b101", tapCover(a).getStringExtra("bookId"))
    }

    @Test
    fun updateDialogOnlyAboveVersion17AndForcedWithoutForceVersion() {
        val version = Host.server.seed.getAsJsonObject("version")
        version.addProperty("version", 18)
        val a = open()
        val update = a.fragmentManager.fragments.filterIsInstance<UpdateDialog>().single()
        assertTrue(update.isCancelable)
        update.dialog!!.findViewById<View>(R.id.confirm_btn).performClick()
        val download = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(version["url"].asString, download.dataString)
        assertNull(MyApplication.initialData)

        version.remove("forceVersion")
        assertFalse(open().fragmentManager.fragments.filterIsInstance<UpdateDialog>().single().isCancelable)
    }

    @Test
    fun aBookIdLinkOpensTheBookAndSkipsTheStartupChecks() {
        Host.login("13800000001")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("arthour://open?bookId=b202"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        Host.settle()
        val a = controller.get()
        val book = shadowOf(a).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, book.component!!.className)
        assertEquals("b202", book.getStringExtra("bookId"))
        assertEquals(emptyList<Class<*>>(), dialogs(a))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("arthour://open?id=b202")))
        assertNull(shadowOf(a).nextStartedActivity)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("arthour://open?bookId=b301")))
        assertEquals("b301", shadowOf(a).nextStartedActivity.getStringExtra("bookId"))
    }

    @Test
    fun notificationPromptUntilIgnored() {
        shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("请打开消息通知", shadowOf(prompt).message.toString())
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.settle()
        assertEquals(true, SPUtils.get(ctx, "neverNotify", false))
        controller.pause().resume()
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog())
    }
}
