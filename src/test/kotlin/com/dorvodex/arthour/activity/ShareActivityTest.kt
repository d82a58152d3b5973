/*
 * Tests the study card screen for course c1011. The card is checked, then a photo and text are
 * submitted as a work to Host.server. With pub2_cb checked, the screen then waits for a WeChat
 * reply. weChatInstalled registers a com.tencent.mm package whose signature is read from the SDK
 * by reflection. weChatAnswers feeds a SendMessageToWX.Resp back through WXEntryActivity as intent
 * extras. The order is card, shoot, text, optional checkbox, submit, answer. Share counts are
 * taken before submitting and compared after the answer.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.fragments.Works.click
import com.dorvodex.arthour.fragments.Works.text
import com.dorvodex.arthour.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J21: the study card published to the circle, then shared to WeChat Moments. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
        WorkGallery.allow()
        Host.login("13800000001")
    }

    /** The WeChat app's part: installed with its signing certificate, the one the WeChat SDK checks for. */
    private fun weChatInstalled() {
        // isAccessible opens the private field, and get(null) works because the field is static.
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // PackageInfo.signatures is deprecated, hence the suppression; installPackage makes the
        // package visible to package manager queries.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(cert)) })
    }

    /** WeChat answers the share (errCode 0: sent, -2: cancelled) as it does, through the app's WXEntryActivity. */
    private fun weChatAnswers(errCode: Int = 0) {
        // Resp.toBundle writes errCode and the response fields into the bundle, which becomes the
        // intent's extras.
        val b = Bundle().also { SendMessageToWX.Resp().apply { this.errCode = errCode }.toBundle(it) }
        // The same three values go into their own extras and into the _mmessage_checksum value, so
        // both uses must stay equal.
        val (content, version, wx) = Triple("weixin://sendresp", 638058496, "com.tencent.mm")
        Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(b).putExtra("_wxapi_command_type", 2)
            .putExtra("wx_token_key", "$wx.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", version).putExtra("_mmessage_appPackage", wx)
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, wx))).setup()
        Host.settle()
    }

    /**
     * The course name is passed with spaces; it comes back wrapped in 《》 on cname_tv and unchanged
     * in the recorded share.
     */
    private fun card() = Robolectric.buildActivity(ShareActivity::class.java,
        Intent().putExtra("courseName", "第1课 一 二 三").putExtra("courseId", "c1011")).setup().get().also { Host.settle() }

    /**
     * Takes the last entry of works' values as the newest work.
     */
    private fun lastWork() = Host.server.works.values.last()

    @Test
    fun theCardIsPublishedThenSharedAndRecorded() {
        weChatInstalled()
        val s = card()
        // A real-time sleep followed by settle covers work that idling the looper alone does not
        // finish before the views are read.
        Thread.sleep(300)
        Host.settle()
        assertEquals(listOf("小明的妙笔时光", "《第1课 一 二 三》", "第4天"), listOf(R.id.name_tv, R.id.cname_tv, R.id.time_tv).map { text(s, it) })
        assertNotNull(s.findViewById<ImageView>(R.id.qrcode).drawable)
        val u1 = Host.server.users["13800000001"]!!
        // Baselines are the share count and the sum of element 2 over all efficiency entries, so
        // the later check needs no fixed seed values.
        val (shares, shared) = u1.shares.size to u1.efficiency.values.sumOf { it[2] }
        WorkGallery.shoot(s, R.id.iv_camera)
        s.findViewById<EditText>(R.id.input_et).setText("今天写了三个字")
        click(s, R.id.pub2_cb)
        click(s, R.id.bt_submit)
        Host.settle(300)
        Thread.sleep(300)
        // The uploaded brief must be the typed text, and its first writing image must be the first
        // photo in dataList.
        assertEquals(listOf("今天写了三个字", s.dataList[0]), listOf(lastWork()["brief"].asString, lastWork()["writingImages"].asJsonArray[0].asString))
        // With pub2_cb checked, publishing alone leaves the screen open for the WeChat reply.
        assertFalse(s.isFinishing)
        weChatAnswers()
        // The default errCode 0 adds exactly one share and one to the efficiency sum, and then the
        // screen finishes.
        assertEquals(listOf(shares + 1, shared + 1), listOf(u1.shares.size, u1.efficiency.values.sumOf { it[2] }))
        assertEquals("第1课 一 二 三", u1.shares.last()["courseName"].asString)
        assertTrue(s.isFinishing)
    }

    @Test
    fun aCancelledShareThenSubmitAgainDoesNotPublishTheWorkTwice() {
        weChatInstalled()
        val s = card()
        WorkGallery.shoot(s, R.id.iv_camera)
        s.findViewById<EditText>(R.id.input_et).setText("只发一次")
        click(s, R.id.pub2_cb)
        click(s, R.id.bt_submit)
        Host.settle(300)
        Thread.sleep(300)
        // errCode -2 cancels the share; resubmitting must not post again, so exactly one work
        // carries this brief.
        weChatAnswers(-2)
        click(s, R.id.bt_submit)
        Host.settle(300)
        assertEquals(1, Host.server.works.values.count { it["brief"].asString == "只发一次" })
    }

    @Test
    fun withoutTheShareBoxItOnlyPublishesAndNeedsText() {
        // Without WeChat installed and without pub2_cb, submit publishes and finishes at once, but
        // text is required first.
        val s = card()
        WorkGallery.shoot(s, R.id.iv_camera)
        click(s, R.id.bt_submit)
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast())
        s.findViewById<EditText>(R.id.input_et).setText("只发布")
        click(s, R.id.bt_submit)
        assertEquals("只发布", lastWork()["brief"].asString)
        assertTrue(s.isFinishing)
    }
}
