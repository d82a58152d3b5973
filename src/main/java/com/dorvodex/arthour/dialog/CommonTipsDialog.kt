/*
 * Centered yes/no dialog that shows content. Cancel reports false and confirm reports true through
 * resp, and both dismiss it.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.util.ScreenUtils

class CommonTipsDialog : BaseDialogFragment(Gravity.CENTER) {

    /**
     * Read only in initViews, so later changes leave the text already shown unchanged.
     */
    var content: String = ""

    var resp : ResponseListener<Boolean>? = null

    override fun getCustomWidth(): Int {
        // Width is 90% of the screen width, truncated to an Int: 1080 px gives 972.
        return (ScreenUtils.getScreenWidth(MyApplication.appContext) * 0.9).toInt()
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_common_tips, null, false)
        v.findViewById<TextView>(R.id.content_tv).text = content
        v.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            // Within this class only these two buttons call resp, so a close by any other path
            // sends no answer.
            resp?.response(false)
            dismiss()
        }
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            resp?.response(true)
            dismiss()
        }
    }

    override fun getCustomHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
