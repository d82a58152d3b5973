/*
 * Exercises the profile screen against Host.server. Before each test, Host is reset, the app
 * config is initialised, the second test user logs in and UserInfoActivity opens. Actions go
 * through click or clickInDialog, which settle afterwards so the request and its answer finish
 * before any assertion. Each test checks both the label shown and the user record on the server.
 * Results of started screens (phone change, camera, crop) are handed back with receiveResult, and
 * a WeChat reply is simulated by building WXEntryActivity with a reply intent.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.wxapi.WXEntryActivity
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J37: the profile (nickname, grade, birthday, portrait), WeChat bind and unbind, and a new phone number. */
@RunWith(RobolectricTestRunner::class)
class UserInfoActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Every test works on this account, and user() reads its record on Host.server.
     */
    private val phone = "13800000002"
    private lateinit var controller: ActivityController<UserInfoActivity>
    private val screen get() = controller.get()

    @Before
    fun open() {
        Host.fresh()
        MyApplication.initConfig() // as LauncherActivity does on every start (it makes the WeChat API object)
        Host.login(phone)
        // Settling after setup lets the profile request answer before the tests read the labels.
        controller = Robolectric.buildActivity(UserInfoActivity::class.java).setup()
        Host.settle()
    }

    /** The screen listens for WeChat's broadcast with the app-wide LocalBroadcastManager until destroyed. */
    @After
    fun close() {
        controller.destroy()
    }

    private fun click(id: Int) {
        // Settling after each click lets the request the click starts finish, along with the toast
        // or label change its answer makes.
        screen.findViewById<View>(id).performClick()
        Host.settle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Only the latest toast, so an earlier toast in the same step is not seen.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Clicks [id] in the dialog fragment shown last. */
    private fun clickInDialog(id: Int) {
        // getLatestDialog returns the dialog shown last, so call it after the click that opens the
        // dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        Host.settle()
    }

    private fun user() = Host.server.user(phone)

    @Test
    fun editsNicknameGradeAndBirthdayThenChangesThePhone() {
        // Seeded profile: the nickname and grade are set, the birthday is unset, and the password
        // row offers to set one.
        assertEquals("小红", text(screen, R.id.nick_tv))
        assertEquals("一年级(上)", text(screen, R.id.class_tv))
        assertEquals("未设置", text(screen, R.id.birth_tv))
        assertEquals("设置", text(screen, R.id.pwd_tv))

        // Confirming an empty nickname is refused with a toast and changes nothing. The second try
        // enters a name.
        click(R.id.nick_layout)
        clickInDialog(R.id.confirm_btn)
        assertEquals("请输入昵称", toast())
        click(R.id.nick_layout)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_content).setText("红红")
        clickInDialog(R.id.confirm_btn)
        assertEquals("修改成功", toast())
        assertEquals("红红", user().nickName)
        assertEquals("红红", text(screen, R.id.nick_tv))

        click(R.id.class_layout)
        // Scrolls the grade list to position 2. settle(3000) gives the smooth scroll time to end
        // before confirming.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_v).smoothScrollToPosition(2)
        Host.settle(3000)
        clickInDialog(R.id.confirm_btn)
        // The server stores the number 5 for the label shown next.
        assertEquals(5, user().grade)
        assertEquals("三年级(上)", text(screen, R.id.class_tv))

        click(R.id.birth_layout)
        // DatePicker months count from zero, so month index 4 is shown as 05.
        ShadowDialog.getLatestDialog().findViewById<DatePicker>(R.id.mypicker).updateDate(2016, 4, 9)
        clickInDialog(R.id.confirm_btn)
        assertEquals("2016-05-09", text(screen, R.id.birth_tv))
        // The nickname set earlier still holds after the later edits.
        assertEquals("红红", user().nickName)

        // The phone change is started for a result with request code 11 and is run here as its own
        // activity.
        click(R.id.phone_layout)
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        val reset = Robolectric.buildActivity(ResetPhoneActivity::class.java, started.intent).setup().get()
        try {
            // A ten-digit number starting with 2 fails the phone check before any code is sent.
            reset.findViewById<EditText>(R.id.phone_et).setText("2390000000")
            reset.findViewById<View>(R.id.auth_btn).performClick()
            assertEquals("请输入正确的手机号", toast())
            reset.findViewById<EditText>(R.id.phone_et).setText("13900000007")
            reset.findViewById<View>(R.id.auth_btn).performClick()
            Host.settle()
            // Enters the code that Host.server issued for the new number.
            reset.findViewById<EditText>(R.id.auth_et).setText(Host.server.lastSmsCode("13900000007"))
            reset.findViewById<View>(R.id.submit_btn).performClick()
            Host.settle()
            assertTrue(reset.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(reset).resultCode)
        } finally {
            // Cancels the countdown the code request started, even when an assertion above failed,
            // so the timer does not outlive the test.
            reset.countdownTimer?.cancel()
        }
        // The account moved: the old number has no user, and the new number carries the edited
        // nickname.
        assertNull(Host.server.user(phone))
        assertEquals("红红", Host.server.user("13900000007").nickName)
        // Hands the OK result back to the profile screen, which then shows the new number.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null)
        Host.settle()
        assertEquals("13900000007", text(screen, R.id.phone_tv))
    }

    @Test
    fun aPhotoIsCroppedUploadedThroughOssAndStoredAsThePortrait() {
        // Granting the camera permission lets the portrait dialog start the capture intent.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.portrait_riv)
        clickInDialog(R.id.btn_camera)
        val camera = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Writes the shot to the file whose uri the screen passed to the camera.
        photo()
        controller.recreate() // the system recreates the screen while the camera is in front
        // screen now refers to the recreated instance. Its uri must still point at the file
        // written above for the result to lead to the crop.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        photo()
        // The crop result carries an empty intent. The cropped picture is the file written just
        // before.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent())
        Host.settle()

        assertEquals("修改成功", toast())
        // single() fails if there is no upload under the test folder of the bucket, or more than
        // one.
        val key = Host.server.uploads.keys.single { it.startsWith("arthour-bucket/test/") }
        // The stored portrait ends with that upload's key.
        assertTrue(user().portrait!!.endsWith(key))
    }

    /** The picture the camera or the crop app writes to the file the screen handed it (kept in its uri). */
    private fun photo() {
        // Writes a 400 by 300 JPEG at quality 90 to the path of the screen's uri.
        File(screen.uri!!.path!!).outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun wechatReplies(code: String) {
        // Building WXEntryActivity with the reply intent delivers the code into the app. The
        // settle lets the bind request answer.
        Robolectric.buildActivity(WXEntryActivity::class.java, wechatReply(code)).setup()
        Host.settle()
    }

    @Test
    fun bindsWechatFromItsReplyAndUnbindsAfterTheConfirm() {
        click(R.id.wechat_layout)
        // With no client installed the click only shows a toast. The bind comes from the reply
        // built next.
        assertEquals("您还未安装微信客户端", toast())
        wechatReplies("wx-xiaohong")
        assertEquals("绑定成功!", toast())
        assertEquals("wx-xiaohong", user().unionId)

        // With a unionId bound, the same row asks for confirmation, and its positive button
        // unbinds.
        click(R.id.wechat_layout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals("解绑成功", toast())
        assertNull(user().unionId)
    }
}
