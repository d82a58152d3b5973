/*
 * Centred, fixed-height result dialog for a finished game. It shows stars for score, shows a
 * challenge hint unless the score is full, and reports the user's choice to resp before closing.
 * score and fromWord are read only while initViews builds the view, so callers set them before it
 * runs.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.ScreenUtils

class GameCompleteDialog : BaseDialogFragment(Gravity.CENTER) {
    var resp: ResponseListener<in Int>? = null
    var score = 0.0;
    var fromWord = false
    override fun getCustomHeight(): Int {
        return ScreenUtils.dp2px(MyApplication.appContext, 365f)
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_game_complete, null, false)
        if (fromWord) {
            v.findViewById<TextView>(R.id.next_tv).setText("完成")
        }
        // Exactly 3.0 counts as full marks and hides the challenge hint; any other value,
        // including 2.9, shows it.
        if (score == 3.0) {
            v.findViewById<TextView>(R.id.chanllange).visibility = View.GONE
        } else {
            v.findViewById<TextView>(R.id.chanllange).visibility = View.VISIBLE
        }

        v.findViewById<FrameLayout>(R.id.retry_btn).setOnClickListener {
            // 1 means retry; the complete button sends 2, so resp tells the two choices apart by
            // this number.
            resp?.response(1)
            dismiss()
        }

        v.findViewById<FrameLayout>(R.id.complete_btn).setOnClickListener {
            resp?.response(2)
            dismiss()
        }

        // Stars are drawn only when the fragment has an activity that is not destroyed; otherwise
        // the star views keep their inflated look.
        activity?.apply {
            if (!isDestroyed) {
                CommonUtils.showStarWord(this, v.findViewById(R.id.iv1), v.findViewById(R.id.iv2), v.findViewById(R.id.iv3), score)
            }
        }

    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
