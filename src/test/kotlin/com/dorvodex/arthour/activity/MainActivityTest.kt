/*
 * Robolectric tests cover the main screen's start-up: the campaign popup, saving the welcome
 * image, tab switching, the version check, links carrying a bookId, and the notification prompt.
 * open builds MainActivity and settles it. dialogs lists the DialogFragments in the platform
 * fragment manager. tapCover clicks the cover in the only dialog and returns the activity that
 * click started. The server's seed data, and SPUtils keys such as welcomeUrl, tipId and
 * neverNotify, set up or record each case.
 */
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
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.OkHttpKit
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
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** J05: the main shell: five tabs, version check, initial data with the campaign popup, links. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.settle() }

    /**
     * Dialogs are platform DialogFragments, so they are read from fragmentManager, while the tabs
     * live in supportFragmentManager.
     */
    private fun dialogs(a: MainActivity) = a.fragmentManager.fragments.filterIsInstance<DialogFragment>()

    private fun tapCover(a: MainActivity): Intent {
        // single() fails the test if there is not exactly one dialog.
        dialogs(a).single().dialog!!.findViewById<View>(R.id.cover_riv).performClick()
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun tabsSwitchWelcomeImageIsKeptAndTheCampaignPopupOpensItsBookOnce() {
        Host.login("13800000001")
        val a = open()
        assertTrue(dialogs(a).single() is HotspotDialog)
        val book = tapCover(a)
        assertEquals(listOf(BookDetailActivity::class.java.name, "b101"), listOf(book.component!!.className, book.getStringExtra("bookId")))

        val image = MyApplication.initialData!!.startImage
        // The loop settles until welcomeUrl matches the start image or 20 seconds pass, so the
        // assert after it reports a timeout as a mismatch.
        val end = System.currentTimeMillis() + 20000
        while (SPUtils.get(ctx, "welcomeUrl", "") != image && System.currentTimeMillis() < end) Host.settle()
        assertEquals(image, SPUtils.get(ctx, "welcomeUrl", ""))
        assertTrue(File(SPUtils.get(ctx, "welcome", "") as String).isFile)

        val tabs = listOf(R.id.mine_btn to "UserCenter", R.id.friend_btn to "Friend", R.id.shop_btn to "Shop",
            R.id.course_btn to "Course", R.id.home_btn to "HomePage")
        for ((button, shown) in tabs) {
            a.findViewById<View>(button).performClick()
            Host.settle()
            // After each click exactly one visible fragment with an mtag_ tag may exist, for
            // example UserCenterFragment after mine_btn.
            assertEquals(listOf(shown + "Fragment"), a.supportFragmentManager.fragments.filter { it.tag?.startsWith("mtag_") == true && !it.isHidden }.map { it.javaClass.simpleName })
        }
        // Switching tabs must start no activity.
        assertNull(shadowOf(a).nextStartedActivity)
        // Once per campaign id: the next start (initial data cached) skips it; a new id shows it, working too.
        assertEquals(0, dialogs(open()).size)
        SPUtils.put(ctx, "tipId", "")
        assertEquals("b101", tapCover(open()).getStringExtra("bookId"))
    }

    @Test
    fun aWelcomeImageAnsweredWith404IsAnErrorNotASavedFile() {
        val answer = ArrayBlockingQueue<String>(1)
        // Calls the download helper directly. The queue of capacity 1 collects whichever callback
        // fires, and poll waits up to 20 seconds, returning null on timeout.
        OkHttpKit.downLoadImgs(ctx, Host.server.base + "/no-such/start.png", object : Cback<String> {
            override fun onSuccess(data: String) { answer.add("saved") }
            override fun onErr(errCode: Int, errorDesc: String) { answer.add("error $errCode") }
        })
        assertEquals("error 404", answer.poll(20, TimeUnit.SECONDS))
    }

    @Test
    fun updateDialogOnlyAboveVersion17AndForcedWithoutForceVersion() {
        val version = Host.server.seed.getAsJsonObject("version")
        // Version 18 in the seed makes an update dialog appear. While forceVersion is present the
        // dialog stays cancelable; removing it makes the dialog not cancelable.
        version.addProperty("version", 18)
        val a = open()
        val update = dialogs(a).single() as UpdateDialog
        assertTrue(update.isCancelable)
        update.dialog!!.findViewById<View>(R.id.confirm_btn).performClick()
        val download = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, version["url"].asString), listOf(download.action, download.dataString))
        // initialData is still null while the update dialog is showing.
        assertNull(MyApplication.initialData)

        version.remove("forceVersion")
        assertFalse(dialogs(open()).single().isCancelable)
    }

    @Test
    fun aBookIdLinkOpensTheBookAndSkipsTheStartupChecks() {
        Host.login("13800000001")
        val link = { q: String -> Intent(Intent.ACTION_VIEW, Uri.parse("arthour://open?$q")) }
        // A VIEW intent with the arthour scheme and a bookId query opens that book at once, and no
        // startup dialog is shown.
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("bookId=b202")).setup()
        Host.settle()
        val a = controller.get()
        val book = shadowOf(a).nextStartedActivity
        assertEquals(listOf(BookDetailActivity::class.java.name, "b202"), listOf(book.component!!.className, book.getStringExtra("bookId")))
        assertEquals(0, dialogs(a).size)

        // A link with id instead of bookId starts nothing. A later bookId link opens its own book.
        controller.newIntent(link("id=b202"))
        assertNull(shadowOf(a).nextStartedActivity)
        controller.newIntent(link("bookId=b301"))
        assertEquals("b301", shadowOf(a).nextStartedActivity.getStringExtra("bookId"))
    }

    @Test
    fun notificationPromptUntilIgnored() {
        // With notifications off the screen asks for them. The negative button stores neverNotify,
        // and after pause and resume no new AlertDialog replaces the earlier one.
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
