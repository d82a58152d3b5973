/*
 * Bottom-anchored, full-width prompt with a title and a text field. Confirm passes the field's
 * text through resp, and cancel closes without a response.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener

class CommonInputDialog : BaseDialogFragment(Gravity.BOTTOM) {

    /**
     * Read only in initViews, so later changes do not update the title already shown.
     */
    var title: String? = null
    var resp : ResponseListener<String>? = null

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_common_input, null, false)
        v.findViewById<TextView>(R.id.dialog_title).text = title
        v.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            // The text is sent as it is, so an empty field yields an empty string. The dialog
            // closes either way.
            resp?.response(v.findViewById<EditText>(R.id.dialog_content).text.toString())
            dismiss()
        }
    }

    override fun getCustomHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }
}
