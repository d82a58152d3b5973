/*
 * Shows update notes with a confirm button that reports true to resp. When force is set, the
 * dialog cannot be cancelled.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener

class UpdateDialog  : BaseDialogFragment(Gravity.CENTER) {
    var content:String ?= null
    var force = false
    var resp:ResponseListener<in Boolean>?=null
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_update, null, false)
        // Each "<p>" in content becomes a line break, so "a<p>b" shows on two lines.
        v.findViewById<TextView>(R.id.content_tv).text  = content?.replace("<p>","\n")
        // Confirm does not dismiss the dialog itself.
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            resp?.response(true)
        }
        if (force){
            setCancelable(false)
        }
    }

    override fun getCustomHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
