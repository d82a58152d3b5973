/*
 * Sends push broadcasts to the app under Robolectric and checks three things: the remote logout,
 * the screen opened by a tapped notification, and the package manager's lookup of the push
 * receiver and service. Every test starts logged in as the first seed user. push() sets the fake
 * running task list so a chosen package is on top, broadcasts a message-received intent whose
 * EXTRA JSON carries a code, and settles. loggedIn() counts the user as logged in only when
 * MyApplication.loginUser is set and the stored jsonToken is non-empty.
 */
package com.dorvodex.arthour.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.activity.HelpCenterActivity
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.activity.MessageCenterActivity
import com.dorvodex.arthour.util.CommonUtils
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

/** J41: push broadcasts: a remote logout for this device, now or on the next resume; a tapped notification opens its screen; the receivers are registered. */
@RunWith(RobolectricTestRunner::class)
class MyReceiverTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
        Host.login("13800000001")
    }

    /** The push stand-in's custom message, and which package's screen is on top. */
    private fun push(code: String, top: String) {
        // The shadow ActivityManager reports this single task; in these tests the app's own
        // package on top stands for the foreground and any other package for the background.
        shadowOf(ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(
            ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(top, "$top.Top") }))
        // setPackage limits delivery to this app's receivers; the message is "logout" and the code
        // travels in the EXTRA string as {"code":"..."}.
        ctx.sendBroadcast(Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(ctx.packageName)
            .putExtra("cn.jpush.android.MESSAGE", "logout").putExtra("cn.jpush.android.EXTRA", "{\"code\":\"$code\"}"))
        Host.settle()
    }

    private fun loggedIn() = MyApplication.loginUser != null && (SPUtils.get(ctx, "jsonToken", "") as String).isNotEmpty()

    @Test
    fun aMatchingCodeLogsOutAtOnceInTheForeground() {
        // A code that differs from this device's id leaves the session intact and starts nothing.
        push("another-device", ctx.packageName)
        assertTrue(loggedIn())
        assertNull(shadowOf(ctx).nextStartedActivity)

        // The code is CommonUtils.getUUID(ctx), so it matches this device.
        push(CommonUtils.getUUID(ctx), ctx.packageName)
        assertFalse(loggedIn())
        assertEquals(LoginSelectActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun inTheBackgroundTheLogoutWaitsForTheNextResume() {
        // With another package on top, the session is dropped at once but the login screen is
        // deferred: isNeedLogout stays set until an activity is set up, here HelpCenterActivity,
        // which starts LoginSelectActivity and clears the flag.
        push(CommonUtils.getUUID(ctx), "com.android.launcher")
        assertFalse(loggedIn())
        assertTrue(MyApplication.isNeedLogout)
        val a = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        assertEquals(LoginSelectActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(MyApplication.isNeedLogout)
    }

    @Test
    fun aTappedNotificationOpensItsScreen() {
        // The target screen is carried as an intent: URI string in the "intent" extra, which the
        // receiver must parse and start.
        val screen = Intent(ctx, MessageCenterActivity::class.java).toUri(Intent.URI_INTENT_SCHEME)
        ctx.sendBroadcast(Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(ctx.packageName).putExtra("intent", screen))
        Host.settle()
        assertEquals(MessageCenterActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePushReceiversAndServiceAreRegistered() {
        val pm = ctx.packageManager
        // single() fails unless exactly one receiver in this package handles the action.
        fun receiver(action: String) = pm.queryBroadcastReceivers(Intent(action).setPackage(ctx.packageName), 0).single().activityInfo.name
        assertEquals(MyJPushMessageReceiver::class.java.name, receiver("cn.jpush.android.intent.RECEIVE_MESSAGE"))
        // resolveService returns null when no service in the package matches, and the !! then
        // throws.
        assertEquals(MyJCommonService::class.java.name, pm.resolveService(Intent("cn.jiguang.user.service.action").setPackage(ctx.packageName), 0)!!.serviceInfo.name)
    }
}
