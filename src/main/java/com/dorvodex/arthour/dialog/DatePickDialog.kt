/*
 * Bottom-anchored, full-width dialog that lets the user pick a date, starting from today. On
 * confirm it hands the date to resp as a year-month-day string, while cancel closes without
 * calling resp.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import java.util.Calendar
import java.util.TimeZone

class DatePickDialog : BaseDialogFragment(Gravity.BOTTOM) {
    var resp: ResponseListener<in String>? = null
    private lateinit var mypicker: DatePicker

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_date_pick, null, false)

        // Calendar in the device's default time zone supplies today's date as the first selection;
        // the null listener means turning the picker reports nothing until confirm.
        val c = Calendar.getInstance(TimeZone.getDefault())
        mypicker = v.findViewById(R.id.mypicker)
        mypicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),null)

        v.findViewById<TextView>(R.id.cancel_btn).setOnClickListener { dismiss() }
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            val year = mypicker.year
            // DatePicker months are zero-based, so +1 gives the calendar month; e.g. 5 March 2024
            // is read as month 2 and sent as "2024-3-5", with no zero padding.
            val month = mypicker.month + 1
            val day = mypicker.dayOfMonth
            var dateString = "$year-$month-$day"
            resp?.response(dateString)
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
