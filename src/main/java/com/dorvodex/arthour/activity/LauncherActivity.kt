/*
 * Serves as the entry screen. It fires a location request whose result is ignored. On the first
 * launch it shows three guide images, and reaching the last one schedules the protocol check after
 * 2000 ms, leading to WelcomeActivity. On later launches it shows a stored cover image, if there
 * is one, and after 3000 ms runs the check, then opens MainActivity when CommonUtils.loadHeader
 * returns true and WelcomeActivity otherwise. The one delayed step is held in pending so that
 * pausing cancels it and resuming posts it again. showWarning gates every exit on the stored
 * protocol consent.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import cn.jpush.android.api.JPushInterface

import com.baidu.mobstat.StatService
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.ViewPagerAdapter
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.dialog.WarningDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils

import kotlinx.android.synthetic.main.activity_launcher.*

class LauncherActivity : ActivityBeforeLogin() {
    private val handler = Handler()
    // The guide's or the splash's delayed step, held back while this screen is paused and posted
    // again, with its delay, when it resumes; it is cleared once it runs.
    private var pending: Runnable? = null
    private var pendingDelay = 0L

    // Clearing every callback first keeps at most one step queued. On resume the full delay starts
    // over: if the screen is paused 2500 ms into the 3000 ms splash, it waits another 3000 ms.
    private fun postPending(r: Runnable, delay: Long) {
        handler.removeCallbacksAndMessages(null)
        pending = r
        pendingDelay = delay
        handler.postDelayed(r, delay)
    }

    override fun onResume() {
        super.onResume()
        pending?.let { postPending(it, pendingDelay) }
    }

    override fun onPause() {
        // pending is kept here so that onResume can post the step again.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun initViews() {
        setContentView(R.layout.activity_launcher)
        // Both callbacks are empty, so nothing here depends on this request's result.
        Api.getLocation(object : Cback<Map<String, String>> {
            override fun onSuccess(data: Map<String, String>) {
            }

            override fun onErr(errCode: Int, errorDesc: String) {
            }
        })

        // First launch: show the guide pages instead of the splash cover
        if (SPUtils.get(context, "isFirst", true) as Boolean) {
            // The flag is cleared before the guide appears, so leaving partway through still gives
            // the splash screen on the next launch.
            SPUtils.put(context, "isFirst", false)
            val pages = ArrayList<ImageView>()
            for (imageId in arrayOf(R.mipmap.launch1, R.mipmap.launch2, R.mipmap.launch3)) {
                val imageView = ImageView(context)
                imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
                Glide.with(context).load(imageId).into(imageView)
                pages.add(imageView)
            }
            // A limit of 2 keeps all three guide pages alive while swiping.
            vp.offscreenPageLimit = 2
            vp.adapter = ViewPagerAdapter(pages)
            vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // Index 2 is the last of the three guide pages; selecting it posts the
                    // protocol check after 2000 ms, in place of one posted before.
                    if (position == 2) postPending(Runnable {
                        // pending is cleared before the dialog shows, so a resume while the dialog
                        // is open does not schedule the step again.
                        pending = null
                        showWarning(object : ResponseListener<Boolean> {
                            override fun response(data: Boolean) {
                                if (data) {
                                    startActivity(Intent(this@LauncherActivity, WelcomeActivity::class.java))
                                    finish()
                                }
                            }

                        })
                    }, 2000)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })
            vp.visibility = View.VISIBLE
            return
        }
        // An empty string means no cover is stored, and the cover view stays in its layout state.
        val welcomeImage = SPUtils.get(context, "welcome", "") as String
        if (welcomeImage.isNotEmpty()) {
            findViewById<ImageView>(R.id.cover_iv).visibility = View.VISIBLE
            Glide.with(context).load(welcomeImage).into(findViewById<ImageView>(R.id.cover_iv))
        }
        postPending(Runnable {
            pending = null
            showWarning(object : ResponseListener<Boolean> {
                override fun response(data: Boolean) {
                    if (data) {
                        // A true result from loadHeader marks the user as not a guest and goes to
                        // MainActivity.
                        if (CommonUtils.loadHeader(this@LauncherActivity)) {
                            MyApplication.isGuest = false
                            startActivity(Intent(this@LauncherActivity, MainActivity::class.java))
                        } else startActivity(Intent(this@LauncherActivity, WelcomeActivity::class.java))
                        finish()
                    }
                }
            })
        }, 3000)

    }
    private fun showWarning(resp: ResponseListener<Boolean>) {
        // Consent defaults to false, so a fresh install always sees WarningDialog.
        if ((SPUtils.get(context, "agreeProtocol", false) as Boolean).not()) {
            WarningDialog().apply {
                this.resp = object : ResponseListener<Boolean> {
                    override fun response(data: Boolean) {
                        if (data) {
                            // On agreement the config is initialised, the consent is persisted,
                            // and push and stats are started before the caller continues.
                            // Declining closes the activity, and resp is never called with false.
                            MyApplication.initConfig()
                            SPUtils.put(this@LauncherActivity.context, "agreeProtocol", true)
                            JPushInterface.setDebugMode(false)
                            JPushInterface.init(this@LauncherActivity.context)
                            StatService.setAuthorizedState(this@LauncherActivity.context, true);
                            StatService.autoTrace(this@LauncherActivity.context, true, false);
                            resp.response(true)
                        } else this@LauncherActivity.finish()
                    }
                }
                show(this@LauncherActivity.fragmentManager, "z")
            }
        } else {
            // Here the caller is resumed before initConfig, the reverse of the order in the dialog
            // branch.
            resp.response(true)
            MyApplication.initConfig()
        }
    }

    // No buttons are handled on this screen.
    override fun clickButton(v: View) {

    }

    // The back button does nothing, so the splash screen or guide can only be left through the
    // flow above.
    override fun onBackPressed() {
    }
}
