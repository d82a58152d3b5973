/*
 * Shows a bottom-anchored chooser between album and camera and reports the choice through resp.
 * The camera and album buttons send the matching SELECT value and then dismiss. Cancel and the
 * container only dismiss, so resp hears nothing. All four views share one listener, which
 * initViews wires up.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.MyClickListener
import com.dorvodex.arthour.interfaces.ResponseListener

class CameraOpenDialog : BaseDialogFragment(Gravity.BOTTOM) {

    enum class SELECT {
        ALBUM, CAMERA
    }

    /**
     * Receives the choice. If it is left null, a choice still dismisses the dialog but is
     * delivered nowhere.
     */
    var resp : ResponseListener<SELECT>? = null

    private val listener =
        object : MyClickListener() {
            override fun onClick(v: View?) {
                // Clicks for which isDoubleClick is true are dropped before any response or
                // dismiss happens.
                if (isDoubleClick) {
                    return
                }

                when (v?.id) {
                    R.id.btn_camera -> {
                        resp?.response(SELECT.CAMERA)
                        dismiss()
                    }
                    R.id.btn_album -> {
                        resp?.response(SELECT.ALBUM)
                        dismiss()
                    }
                    R.id.btn_cancel -> {
                        dismiss()
                    }
                    R.id.container -> {
                        dismiss()
                    }
                }
            }
        }

    override fun initViews() {
        // The layout is inflated with no parent and stored in v. The four ids looked up below must
        // exist in this layout, or the setOnClickListener calls fail on a null view.
        v = inflater.inflate(R.layout.dialog_open_camera, null, false)
        v.findViewById<Button>(R.id.btn_camera).setOnClickListener(listener)
        v.findViewById<Button>(R.id.btn_album).setOnClickListener(listener)
        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener(listener)
        v.findViewById<LinearLayout>(R.id.container).setOnClickListener(listener)
    }

    override fun getCustomHeight(): Int {
        // The sheet fills both directions.
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

}
