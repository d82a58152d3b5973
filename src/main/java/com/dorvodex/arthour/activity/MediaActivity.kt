/*
 * Shows the media layout in a screen kept awake while the window is visible, and handles no button
 * clicks.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.view.WindowManager
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity

class MediaActivity : BaseActivity() {
    override fun initViews() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_media)
    }

    override fun clickButton(v: View) {
    }
}
