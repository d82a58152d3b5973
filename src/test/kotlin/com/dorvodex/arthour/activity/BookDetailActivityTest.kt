/*
 * Checks the book detail screen against Host.server. open builds the screen for a bookId and
 * settles so the detail request has answered; each test then taps the screen and reads the views,
 * the latest toast, or the users and orders the server stored. Payment and share dialogs are
 * DialogFragments found by tag, and choose taps one of their rows. Alipay answers on another
 * thread, so its toast is polled by awaitToast rather than expected after a single settle.
 */
package com.dorvodex.arthour.activity

import android.app.DialogFragment
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J09: book detail, collect, share, free QR, study, buy (payment answers unpaid). */
@RunWith(RobolectricTestRunner::class)
class BookDetailActivityTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun open(bookId: String?) = Robolectric.buildActivity(BookDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BookDetailActivity::class.java).putExtra("bookId", bookId))
        .setup().get().also { Host.settle() }

    private fun text(a: BookDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The bottom bars that show. */
    private fun bars(a: BookDetailActivity) =
        listOf(R.id.groupbuying_layout, R.id.nogroup_layout, R.id.null_layout).filter { a.findViewById<View>(it).visibility == View.VISIBLE }

    /** Picks a row of the dialog shown under [tag]. */
    private fun choose(a: BookDetailActivity, tag: String, row: Int) {
        // Settles first so the posted fragment transaction has shown the dialog before it is
        // looked up by tag.
        Host.settle()
        (a.fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.findViewById<View>(row).performClick()
        Host.settle()
    }

    /** PayUtil runs the served Alipay SDK on its own thread: waits for its answer's toast. */
    private fun awaitToast(text: String) {
        // Each pass settles, which waits for the request pool and idles the main looper; the loop
        // ends on the wanted toast or after 20 seconds, and the assertion then reports the last
        // toast seen.
        val end = System.currentTimeMillis() + 20000
        while (ShadowToast.getTextOfLatestToast() != text && System.currentTimeMillis() < end) Host.settle()
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailShownAndCollectionSavedOnTheServer() {
        Host.login("13800000001")
        val a = open("b102")
        assertEquals("一年级下册·同步写字", text(a, R.id.name_tv))
        assertEquals("￥99", text(a, R.id.price_tv))
        assertEquals("￥69", text(a, R.id.group_price))
        assertEquals("直接购买", text(a, R.id.buy))
        assertEquals(listOf(R.id.groupbuying_layout), bars(a))
        a.findViewById<View>(R.id.grouping).performClick()
        assertEquals(MyGroupingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A lambda, so each assertion reads the server's state after the last tap rather than a
        // copy taken once.
        val collected = { Host.server.user("13800000001").collectedBooks.map { it["bookId"].asString } }
        // The seeded user has collected b202 and b102 in that order; cancelling removes b102, and
        // collecting again appends it at the end.
        assertEquals(listOf("b202", "b102"), collected())
        a.findViewById<View>(R.id.collect_iv).performClick()
        Host.settle()
        assertEquals("收藏已取消", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("b202"), collected())
        a.findViewById<View>(R.id.collect_iv).performClick()
        Host.settle()
        assertEquals("收藏已添加", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("b202", "b102"), collected())
        // A changed collection leaves RESULT_OK as the screen's result.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun buyMakesAnOrderThatThePaymentLeavesUnpaid() {
        Host.login("13800000002")
        val a = open("b102")
        a.findViewById<View>(R.id.origin_tv).performClick()
        // Both purchases go through the payment dialog shown under the empty tag.
        choose(a, "", R.id.alipay_layout)
        awaitToast("支付失败")
        a.findViewById<View>(R.id.origin_tv).performClick()
        choose(a, "", R.id.wepay_layout)
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // Two book orders are expected, one per attempt, in the order they were made; neither
        // payment completes, so both stay unpaid and b102 is not among the user's bought books.
        val orders = Host.server.ordersOf("13800000002").filter { it["kind"].asString == "book" }
        assertEquals(listOf("alipay", "weixin"), orders.map { it["payType"].asString })
        assertTrue(orders.all { it["bookId"].asString == "b102" && it["status"].asString == "unpaid" })
        assertTrue(Host.server.user("13800000002").boughtBooks.none { it["bookId"].asString == "b102" })
    }

    @Test
    fun studyOpensTheCourseMapOnTrialExactlyWhenTheBookIsNotBought() {
        Host.login("13800000001")
        val bought = open("b101")
        assertEquals(listOf(R.id.nogroup_layout), bars(bought))
        assertEquals("已购买", text(bought, R.id.buy))
        bought.findViewById<View>(R.id.buy).performClick()
        val normal = shadowOf(bought).nextStartedActivity
        assertEquals(StudyMenuActivity::class.java.name, normal.component!!.className)
        assertEquals(listOf("b101", "normal"), listOf(normal.getStringExtra("bookId"), normal.getStringExtra("type")))
        // The default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the assertion instead of passing it.
        assertEquals(false, normal.getBooleanExtra("isTry", true))
        val unbought = open("b103")
        assertEquals(listOf(R.id.nogroup_layout), bars(unbought))
        assertEquals("直接购买", text(unbought, R.id.buy))
        // For an unbought book the study row opens the course map on trial, while the buy button
        // still offers a purchase.
        unbought.findViewById<View>(R.id.study_layout).performClick()
        assertEquals(true, shadowOf(unbought).nextStartedActivity.getBooleanExtra("isTry", false))
        // b201 opens the special course menu, which also receives the book's name.
        val special = open("b201")
        special.findViewById<View>(R.id.buy).performClick()
        val menu = shadowOf(special).nextStartedActivity
        assertEquals(StudyMenuSpecialActivity::class.java.name, menu.component!!.className)
        assertEquals("硬笔基础·笔画篇", menu.getStringExtra("bookName"))
        assertEquals(false, menu.getBooleanExtra("isTry", true))
    }

    @Test
    fun shareReachesTheStandInsAndFreeQrShowsTheServersCode() {
        Host.login("13800000001")
        val a = open("b302")
        assertEquals(listOf(R.id.null_layout), bars(a))
        a.findViewById<View>(R.id.right_btn).performClick()
        // The share dialog is tagged "sid"; the WeChat row ends in the not-installed toast and the
        // QQ row in the share-failed toast.
        choose(a, "sid", R.id.wx)
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.right_btn).performClick()
        choose(a, "sid", R.id.qq)
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
        // The free-trial dialog is tagged "gsd"; pressing its button saves the image, which the
        // toast confirms.
        a.findViewById<View>(R.id.freeget).performClick()
        Host.settle()
        val qr = a.fragmentManager.findFragmentByTag("gsd") as DialogFragment
        val save = qr.dialog!!.findViewById<TextView>(R.id.bt)
        assertEquals("扫码添加老师微信，领取免费试听", save.text.toString())
        save.performClick()
        Host.settle()
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun previewVideoPlaysOnThePlayerStandIn() {
        Host.login("13800000001")
        // The preview URL points at a media path under the server's base, so the player fetches it
        // from Host.server.
        Host.server.books["b202"]!!.addProperty("video", Host.server.base + "/media/preview.mp4")
        val a = open("b202")
        val play = a.findViewById<View>(R.id.play_btn)
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        // The surface shows as soon as play is pressed and is hidden again after the settle.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mSurfaceView).visibility)
        Host.settle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.mSurfaceView).visibility)
        // Collecting reloads the detail: the one player and its surface callback stay.
        a.findViewById<View>(R.id.collect_iv).performClick()
        Host.settle()
        // Collecting reloads the detail; a reload that registered the surface callback again would
        // make this count greater than one.
        assertEquals(1, shadowOf(a.findViewById<SurfaceView>(R.id.mSurfaceView)).fakeSurfaceHolder.callbacks.size)
    }

    @Test
    fun guestsAreSentToLoginAndAMissingBookIdIsRefused() {
        val a = open("b101")
        a.findViewById<View>(R.id.collect_iv).performClick()
        // A guest, with no session after Host.fresh, is sent to the login choice when trying to
        // collect.
        assertEquals(LoginSelectActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Opening without a bookId ends in the error toast; the returned activity is not used.
        open(null)
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast())
    }
}
