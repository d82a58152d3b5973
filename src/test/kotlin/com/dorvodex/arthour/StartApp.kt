package com.dorvodex.arthour

import android.app.Activity
import com.dorvodex.arthour.activity.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.viewpager.widget.ViewPager

/**
 * The start example (README: `mvn -q test -Dtest=StartApp`): starts the stand-in server and the app's launcher under
 * Robolectric, goes through the guide and the consent dialog as a user would, and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.server
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        Host.settle()
        show(launcher)
        launcher.findViewById<ViewPager>(R.id.vp).currentItem = 2
        Host.settle(2000)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null) {
            println("== consent dialog\n" + Host.describe(dialog.window!!.decorView))
            dialog.findViewById<android.view.View>(R.id.agree).performClick()
            Host.settle()
        }
        val next = shadowOf(launcher).nextStartedActivity ?: return
        show(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get())
    }

    private fun show(activity: Activity) {
        Host.settle()
        println("== " + activity.javaClass.simpleName + "\n" + Host.describe(activity.window.decorView))
    }
}
