/*
 * A base for framework DialogFragment popups. onCreateView removes the title, stores inflater and
 * container, lets the subclass build v in initViews and returns v. onStart sizes the window to the
 * subclass's width and height with a transparent background, and onResume applies the gravity
 * given to the constructor.
 */
package com.dorvodex.arthour.base

import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import com.dorvodex.arthour.R

abstract class BaseDialogFragment(private val gravity: Int) : DialogFragment() {
    lateinit var v: View
    protected var container: ViewGroup? = null
    protected lateinit var inflater: LayoutInflater

    abstract fun getCustomWidth(): Int

    abstract fun getCustomHeight(): Int

    protected abstract fun initViews()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // A window feature must be requested before content is set, so this comes before the view
        // is returned.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.container = container
        this.inflater = inflater
        initViews()
        // initViews must assign v; if it does not, this read throws
        // UninitializedPropertyAccessException.
        return v
    }

    override fun onResume() {
        val window = dialog!!.window!!
        window.setGravity(gravity)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialogStyle)
        super.onResume()
    }

    override fun getContext(): Context {
        return activity
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart, once the dialog window exists, so the subclass's size replaces
        // the default layout.
        dialog!!.window!!.setLayout(getCustomWidth(), getCustomHeight())
        dialog!!.window!!.setBackgroundDrawableResource(R.color.transparent)
    }

    protected fun showMsg(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
