/*
 * Shows a bottom-anchored, full-width choice between two radio buttons and hands the chosen gender
 * string to resp on confirm. The radio listener only records the selection in gender; nothing is
 * sent until the confirm button is pressed, and cancel closes the dialog without calling resp.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener

class PicGenderDialog : BaseDialogFragment(Gravity.BOTTOM) {
    /**
     * Stays "male" unless the female button gets checked, so confirming without touching the group
     * reports "male".
     */
    private var gender = "male"
    var resp: ResponseListener<in String>? = null
    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_pic_gender, null, false)
        v.findViewById<RadioGroup>(R.id.rgroup).setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                 R.id.female_btn ->{
                     gender = "female"
                }
                R.id.male_btn -> {
                    gender = "male"
                }
            }
        }

        v.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            resp?.response(gender)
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
