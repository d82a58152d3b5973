/*
 * Drives SettingActivity under Robolectric against Host.server, and each test starts from
 * Host.fresh and logs in as 13800000001 before the screen is built. The first test goes through
 * the screen in order. It confirms the cache dialog, flips the useWatch preference and opens the
 * privacy page. It then logs out and checks the server session, the stored jsonToken,
 * MyApplication.loginUser and the next screen. The second test ends the session on the server
 * first and expects logout to still clean up locally.
 */
package com.dorvodex.arthour.activity

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.LoginToken
import com.dorvodex.arthour.util.SPUtils
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J36: settings (clear cache, the toggle, the protocol page) and log out. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: SettingActivity

    @Before
    fun open() {
        Host.fresh()
        Host.login("13800000001")
        screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    /**
     * Each tap is followed by Host.settle, so assertions made after click see the work the tap
     * started.
     */
    private fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        Host.settle()
    }

    /**
     * The shadow hands out each started intent once, in the order the screen fired them, so
     * repeated calls walk through that queue.
     */
    private fun started() = shadowOf(screen).nextStartedActivity

    /**
     * After logout the preference is empty, so Gson yields null and this throws; tests therefore
     * read the token before tapping exit.
     */
    private fun storedToken() = Gson().fromJson(SPUtils.get(ctx, "jsonToken", "") as String, LoginToken::class.java).token!!

    @Test
    fun clearsTheCacheTogglesOpensTheProtocolAndLogsOut() {
        // A 64-byte file inside a subfolder shows that the clear also removes nested files, not
        // only top-level ones.
        val junk = File(ctx.cacheDir, "junk/page.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        click(R.id.cache_layout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals("已清除缓存!", ShadowToast.getTextOfLatestToast())
        assertFalse(junk.exists())

        click(R.id.wifi_layout)
        // The default passed is true, so reading false proves the tap stored false rather than the
        // key being absent.
        assertEquals(false, SPUtils.get(ctx, "useWatch", true))

        click(R.id.privacy)
        val web = Robolectric.buildActivity(StaticWebActivity::class.java, started()).setup().get()
        assertEquals("隐私政策与用户协议", web.findViewById<TextView>(R.id.title_tv).text.toString())

        val token = storedToken()
        click(R.id.exit_layout)
        assertFalse(Host.server.sessions.containsKey(token))
        assertEquals("", SPUtils.get(ctx, "jsonToken", ""))
        assertNull(MyApplication.loginUser)
        assertEquals(WelcomeActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun aSessionTheServerAlreadyEndedStillLogsOutLocallyToTheLoginScreen() {
        // With the session already removed on the server, the logout still clears jsonToken and
        // routes to LoginSelectActivity instead of WelcomeActivity.
        Host.server.sessions.remove(storedToken())
        click(R.id.exit_layout)
        assertEquals("请登录", ShadowToast.getTextOfLatestToast())
        assertEquals("", SPUtils.get(ctx, "jsonToken", ""))
        assertEquals(LoginSelectActivity::class.java.name, started().component!!.className)
    }
}
