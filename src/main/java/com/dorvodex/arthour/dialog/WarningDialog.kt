/*
 * Privacy consent prompt that cannot be cancelled: disagree reports false and keeps the dialog
 * open, while agree reports true and closes it. Part of the fixed message becomes a blue link that
 * opens StaticWebActivity on Constants.registerProtocol.
 */
package com.dorvodex.arthour.dialog

import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.StaticWebActivity
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Constants

class WarningDialog : BaseDialogFragment(Gravity.CENTER){
    var resp:ResponseListener<in Boolean>?=null
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_warning, container, false)
        val span = SpannableString("你可以在“我的”→“设置”中查看《隐私政策和用户协议》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。")
        // Offsets 16 to 27 cover the 《…》 title, from 《 at index 16 up to but not including index
        // 27. Editing the message text means recounting both spans.
        span.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                startActivity(
                    Intent(context, StaticWebActivity::class.java).putExtra("type", "url")
                        .putExtra("title", "隐私政策与用户协议")
                        .putExtra("url", Constants.registerProtocol))
            }
        },16,27,SpannableString.SPAN_INCLUSIVE_INCLUSIVE)
        span.setSpan(ForegroundColorSpan(Color.parseColor("#0099EE")),16,27,SpannableString.SPAN_INCLUSIVE_INCLUSIVE)
        v.findViewById<TextView>(R.id.content_tv).text = span
        // Without LinkMovementMethod, the TextView does not route touches to the ClickableSpan,
        // and the link would not respond.
        v.findViewById<TextView>(R.id.content_tv).movementMethod = LinkMovementMethod.getInstance()
        v.findViewById<TextView>(R.id.disagree).setOnClickListener {
            resp?.response(false)
        }
        v.findViewById<TextView>(R.id.agree).setOnClickListener {
            resp?.response(true)
            dismiss()
        }
        // Back presses and outside taps do nothing, so agree is the only path by which the dialog
        // closes itself.
        setCancelable(false)
    }

    override fun getCustomHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
