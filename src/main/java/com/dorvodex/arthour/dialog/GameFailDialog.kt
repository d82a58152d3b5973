/*
 * Centred, fixed-height failure dialog that shows msg as the error text and offers only a retry,
 * which it reports to resp as 1. msg must be set before initViews runs, since it is read only
 * there.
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
import com.dorvodex.arthour.util.ScreenUtils

class GameFailDialog : BaseDialogFragment(Gravity.CENTER) {
    var resp: ResponseListener<in Int>? = null
    var msg = "";
    override fun getCustomHeight(): Int {
        return ScreenUtils.dp2px(MyApplication.appContext, 365f)
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_game_fail, null, false)
        // Only an exact match on this stroke-count error text hides the tips line; every other
        // message, including the empty default, shows it.
        if (msg == "笔画数错误") {
            v.findViewById<TextView>(R.id.tips_tv).visibility = View.GONE
        } else {
            v.findViewById<TextView>(R.id.tips_tv).visibility = View.VISIBLE
        }
        v.findViewById<TextView>(R.id.error_tv).text = msg

        v.findViewById<FrameLayout>(R.id.retry_btn).setOnClickListener {
            resp?.response(1)
            dismiss()
        }
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
