/*
 * Screen for showing works, with a right-hand button that opens WorksAwardListActivity. Tapping
 * func_tv or getting an OK result back from that list both finish this screen with RESULT_OK, so
 * the caller sees the same result either way.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import kotlinx.android.synthetic.main.activity_show_works.*

class ShowWorksActivity : BaseActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_show_works)
        title_tv.text = "晒作品得妙币"
        right_btn.visibility = View.VISIBLE
        right_btn.text = "获奖记录"
        right_btn.setTextColor(ContextCompat.getColor(context, R.color.orange2))
        circlev.setData(75)
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> {
                finish()
            }
            R.id.right_btn -> {
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(Intent(context, WorksAwardListActivity::class.java), 1)
            }
            R.id.func_tv -> {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, such as leaving the list with Back, keeps this screen open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
