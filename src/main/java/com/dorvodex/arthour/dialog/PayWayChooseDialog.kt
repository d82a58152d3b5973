/*
 * A full-width bottom dialog with three payment rows: balance_layout, alipay_layout and
 * wepay_layout. Each row requests dismissal and then reports 0, 1 or 2 through resp. balanceEnable
 * is read once in initViews, so it must be set before the views are built.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener

class PayWayChooseDialog : BaseDialogFragment(Gravity.BOTTOM) {
    var resp: ResponseListener<in Int>? =null
    var balanceEnable = true
    override fun initViews() {
        val v = inflater.inflate(R.layout.dialog_payway_choose, null, false)
        this.v = v
        // GONE removes the balance row from the layout, so the other rows move up and option 0
        // cannot be tapped.
        v.findViewById<LinearLayout>(R.id.balance_layout).visibility = if(balanceEnable) View.VISIBLE else View.GONE
        v.findViewById<LinearLayout>(R.id.balance_layout).setOnClickListener {
            // Dismissal is requested before the listener runs, so the listener cannot keep this
            // dialog open.
            dismiss()
            resp?.response(0)
        }
        v.findViewById<LinearLayout>(R.id.alipay_layout).setOnClickListener {
            dismiss()
            resp?.response(1)
        }
        v.findViewById<LinearLayout>(R.id.wepay_layout).setOnClickListener {
            dismiss()
            resp?.response(2)
        }
    }

    override fun getCustomWidth(): Int = WindowManager.LayoutParams.MATCH_PARENT

    override fun getCustomHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT
}
