/*
 * A themed dialog whose loading image spins without end. The constructor is private, so
 * createDialog is the only way to build one, and it shows the dialog at once. A failure to show is
 * swallowed, so the returned dialog may not be visible.
 */
package com.dorvodex.arthour.dialog

import android.app.Dialog
import android.content.Context
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import com.dorvodex.arthour.R

class MyProgressDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    companion object{
        fun createDialog(context: Context,cancelable: Boolean): MyProgressDialog {
            val dialog = MyProgressDialog(context, R.style.MyProgressDialog)
            dialog.setCancelable(cancelable)
            // show can throw when the context's window is no longer valid; the error is ignored
            // and the dialog is still returned.
            try {
                dialog.show()
            }catch (e:Exception){}
            return dialog
        }
    }
    init {
        setContentView(R.layout.layout_progress)
        val img = findViewById<ImageView>(R.id.loading_img)
        // Pivots of 0.5 relative to the view itself turn the image about its own center.
        val animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        // One full turn takes 1000 ms.
        animation.duration = 1000
        // INFINITE repeats forever. Linear timing keeps the spin at a steady speed.
        animation.repeatCount = Animation.INFINITE
        animation.interpolator = LinearInterpolator()
        img.animation = animation
        animation.startNow()
    }
}
