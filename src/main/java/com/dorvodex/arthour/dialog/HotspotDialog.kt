/*
 * Shows the promotional image and button text from activityOut in MyApplication.initialData.
 * Tapping the image reports true through resp and closes the dialog. With no initial data the
 * views keep their layout defaults, but the click still reports.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.view.RoundedImageView

class HotspotDialog : BaseDialogFragment(Gravity.CENTER) {
    var resp: ResponseListener<in Boolean>? = null

    override fun initViews() {
        val v = inflater.inflate(R.layout.dialog_hotspot, null, false)
        this.v = v
        // activityOut and its fields can still be null here; the safe calls then pass null as the
        // button text and as Glide's load source.
        if (MyApplication.initialData != null) {
            val initialData = MyApplication.initialData
            v.findViewById<TextView>(R.id.confirm_btn).text = initialData?.activityOut?.button

            Glide.with(activity).load(initialData?.activityOut?.showImage).into(v.findViewById<RoundedImageView>(R.id.cover_riv))
        }
        // Only the image is wired; confirm_btn gets its text but no click handler in this class.
        v.findViewById<RoundedImageView>(R.id.cover_riv).setOnClickListener {
            resp?.response(true)
            dismiss()
        }
    }

    override fun getCustomWidth(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    override fun getCustomHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT
}
