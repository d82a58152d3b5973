/*
 * Centred, fixed-height dialog that congratulates the user on finishing the course named by
 * courseName. Its share button reports true to resp and then closes.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.util.ScreenUtils

class GameShareDialog : BaseDialogFragment(Gravity.CENTER) {
    var resp: ResponseListener<in Boolean>? = null
    var courseName:String ?= null
    override fun getCustomHeight(): Int {
        return ScreenUtils.dp2px(MyApplication.appContext, 365f)
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_game_share, null, false)

        // courseName is read only here, so it must be set before initViews runs; it is placed
        // between the title's book-title marks.
        v.findViewById<TextView>(R.id.congratulation).text= "恭喜完成课文《$courseName》"

        v.findViewById<FrameLayout>(R.id.share_btn).setOnClickListener {
            resp?.response(true)
            dismiss()
        }

    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
