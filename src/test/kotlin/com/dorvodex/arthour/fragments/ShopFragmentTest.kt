/*
 * Checks the shop tab's WebView: the exact URL it loads with a session or for a guest, and how its
 * JavaScript interface, registered as "android", answers payment calls. shop() builds
 * MainActivity, clicks the shop button and takes the WebView from the ShopFragment found by its
 * "mtag_" tag.
 */
package com.dorvodex.arthour.fragments

import android.view.View
import android.webkit.WebView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.net.Constants
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

/** J24: the shop tab, a web page opened with the session, and its JavaScript payment bridge. */
@RunWith(RobolectricTestRunner::class)
class ShopFragmentTest {
    @Before
    fun server() {
        Host.fresh()
    }

    private fun shop(): WebView {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        a.findViewById<View>(R.id.shop_btn).performClick()
        Host.settle()
        return a.supportFragmentManager.findFragmentByTag("mtag_" + ShopFragment::class.java.name)!!.view!!.findViewById(R.id.web)
    }

    @Test
    fun shopOpensWithTheSessionAndItsPaymentBridgeReachesThePaymentStandIn() {
        Host.login("13800000001")
        val web = shop()
        // single() throws unless exactly one server session belongs to this phone, so the login
        // must have made exactly one.
        val session = Host.server.sessions.values.single { it.user.phone == "13800000001" }
        // The session's random, mobileCode and token are URL-encoded as UTF-8 and appended after
        // Constants.shopURL in this fixed order, with phone and loginType as plain text; the
        // comparison is exact, so any change of order or encoding fails it.
        val enc = { s: String -> URLEncoder.encode(s, "utf-8") }
        assertEquals(Constants.shopURL + "&random=${enc(session.random)}&phone=13800000001&mobileCode=${enc(session.mobileCode)}" +
            "&loginType=mobile&token=${enc(session.token)}", shadowOf(web).lastLoadedUrl)

        // The cast throws if the object registered under "android" is not a MyJSInterface.
        val bridge = shadowOf(web).getJavascriptInterface("android") as ShopFragment.MyJSInterface
        bridge.mbwechatpay("G20002")
        Host.settle()
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // Alipay: the SDK, with no Alipay here, answers unpaid; the page is told so.
        bridge.mbalipay("G20001")
        // The Alipay answer arrives asynchronously, so the test keeps settling until the page
        // receives a JavaScript call or 20 seconds pass; on timeout the next assertion sees null.
        val end = System.currentTimeMillis() + 20000
        while (shadowOf(web).lastEvaluatedJavascript == null && System.currentTimeMillis() < end) Host.settle()
        assertEquals("javascript:mbshoppayfailed()", shadowOf(web).lastEvaluatedJavascript)
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        // Neither payment attempt changes either order's status on the server.
        assertEquals(listOf("unpaid", "unpaid"), listOf("G20001", "G20002").map { Host.server.orders[it]!!["status"].asString })

        // An order id the server does not hold gives the order-not-found toast.
        bridge.mbalipay("G404")
        Host.settle()
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guestsGetThePlainShopPage() {
        MyApplication.isGuest = true
        assertEquals(Constants.shopURL, shadowOf(shop()).lastLoadedUrl)
    }
}
