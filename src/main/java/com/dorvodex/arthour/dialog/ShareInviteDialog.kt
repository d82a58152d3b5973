/*
 * Full-screen share sheet in which each of four targets closes the dialog and then reports a fixed
 * index to resp, while two text fields show donate and buyDonate. Setting notInvite hides both
 * invite rows. Like the other fields, it must be set before initViews runs.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.util.ScreenUtils

class ShareInviteDialog : BaseDialogFragment(Gravity.CENTER) {
    var resp: ResponseListener<in Int>? = null
    var notInvite = false
    var donate = "20"
    var buyDonate = "0"
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_share_invite, null, false)
        if (notInvite){
            v.findViewById<LinearLayout>(R.id.invite_layout).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.invite1_layout).visibility = View.GONE
        }

        // donate and buyDonate are shown exactly as given, with no formatting.
        v.findViewById<TextView>(R.id.donate_tv).text = donate
        v.findViewById<TextView>(R.id.donate1_tv).text = buyDonate
        // resp receives only this number, so it is the sole way a listener can tell the targets
        // apart: wx 0, pyq 1, wb 2, qq 3.
        v.findViewById<LinearLayout>(R.id.wx).setOnClickListener {
            dismiss()
            resp?.response(0)
        }
        v.findViewById<LinearLayout>(R.id.pyq).setOnClickListener {
            dismiss()
            resp?.response(1)

        }
        v.findViewById<LinearLayout>(R.id.wb).setOnClickListener {
            dismiss()
            resp?.response(2)

        }
        v.findViewById<LinearLayout>(R.id.qq).setOnClickListener {
            dismiss()
            resp?.response(3)
        }
    }

    /**
     * Size comes from ScreenUtils rather than layout constants, so the dialog window covers the
     * whole display.
     */
    override fun getCustomHeight(): Int {
        return ScreenUtils.getScreenHeight(MyApplication.appContext)
    }

    override fun getCustomWidth(): Int {
        return ScreenUtils.getScreenWidth(MyApplication.appContext)
    }
}
