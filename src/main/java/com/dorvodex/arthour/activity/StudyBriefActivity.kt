/*
 * Shows the fixed study brief layout, and the back button closes it.
 */
package com.dorvodex.arthour.activity

import android.view.View
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity

class StudyBriefActivity : BaseActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_study_brief)
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
        }
    }
}
