/*
 * Robolectric tests fill in the trade password screen: they request an SMS code, type the password
 * twice through the input dialog and confirm. Setup logs in 13800000002 and builds the screen once
 * per test. click settles after each tap, and confirm returns the latest toast, so each check
 * reads what the screen answered. The tradePassword stored on the server shows whether a confirm
 * took effect, and the After step cancels the countdown timer that the code request starts.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Timer

/** J27: the trade password, confirmed with an SMS code and sent RSA-encrypted with the server's key. */
@RunWith(RobolectricTestRunner::class)
class PassWordActivityTest {
    private val phone = "13800000002"
    private lateinit var screen: PassWordActivity

    @Before
    fun open() {
        Host.fresh()
        Host.login(phone)
        screen = Robolectric.buildActivity(PassWordActivity::class.java).setup().get()
    }

    /** The resend countdown's Timer is never cancelled by the screen; stop it so it can't tick into later tests. */
    @After
    fun stopCountdown() {
        (PassWordActivity::class.java.getDeclaredField("countdownTimer").apply { isAccessible = true }.get(screen) as Timer?)?.cancel()
    }

    private fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        Host.settle()
    }

    /** Opens InputPasswordDialog from [row] and types six digits, which it reports at once (its button is hidden). */
    private fun enterPassword(row: Int, pwd: String) {
        click(row)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.pwd_et).setText(pwd)
        Host.settle()
    }

    private fun confirm(): String {
        click(R.id.confirm)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun setsThePasswordAfterAMismatchIsRefused() {
        click(R.id.auth_btn)
        // The code is the last one the server sent to this phone after auth_btn asked for it.
        screen.findViewById<EditText>(R.id.auth_et).setText(Host.server.lastSmsCode(phone))
        enterPassword(R.id.set_pwd, "123456")
        enterPassword(R.id.set_pwd1, "123465")
        // The second dialog's digits are shown in pwd1_tv. The mismatch is refused, and
        // tradePassword stays null.
        assertEquals("123465", screen.findViewById<TextView>(R.id.pwd1_tv).text.toString())
        assertEquals("两次密码输入不一致", confirm())
        assertNull(Host.server.user(phone).tradePassword)

        enterPassword(R.id.set_pwd1, "123456")
        assertEquals("设置成功", confirm())
        assertEquals("123456", Host.server.user(phone).tradePassword)
        // Success sets RESULT_OK at once, while the screen is finishing only after a further
        // settle.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        Host.settle(500)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun confirmAsksForEachFieldInTurnAndTheServerChecksTheCode() {
        // Each empty field is reported in turn: the password, then its confirmation, then the
        // code.
        assertEquals("请输入密码", confirm())
        enterPassword(R.id.set_pwd, "654321")
        assertEquals("请确认密码", confirm())
        enterPassword(R.id.set_pwd1, "654321")
        assertEquals("请输入正确的验证码", confirm())
        click(R.id.auth_btn)
        // Prefixing x makes the code wrong, the server refuses it, and tradePassword stays null.
        screen.findViewById<EditText>(R.id.auth_et).setText("x" + Host.server.lastSmsCode(phone))
        assertEquals("验证码错误", confirm())
        assertNull(Host.server.user(phone).tradePassword)
    }
}
