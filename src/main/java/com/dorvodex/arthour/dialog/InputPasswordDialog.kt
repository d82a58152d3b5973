/*
 * Collects the six-digit password in a dialog fragment. initViews inflates the layout. The confirm
 * button and the text watcher both pass the text to report, which checks the length and then
 * notifies the listener and closes the dialog.
 */
package com.dorvodex.arthour.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener

/**
 * Asks for the 6-digit trade password and hands it to listener as typed. With hideBtn the confirm
 * button is hidden and the password is reported as soon as the sixth digit is entered.
 */
class InputPasswordDialog(gravity: Int) : BaseDialogFragment(gravity) {

    /**
     * initViews reads this flag once to decide whether the button shows, so it must be set before
     * the views are built. The watcher, though, reads it on every change.
     */
    var hideBtn = false
    @JvmField
    var listener: ResponseListener<String>? = null

    fun setListener(listener: ResponseListener<String>) {
        this.listener = listener
    }

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_input_password, container, false)
        val et = v.findViewById<EditText>(R.id.pwd_et)
        val confirm = v.findViewById<View>(R.id.confirm_btn)
        confirm.visibility = if (hideBtn) View.GONE else View.VISIBLE
        // The length is checked here as well. For example, "12345" shows the message and the
        // dialog stays open.
        confirm.setOnClickListener { report(et.text.toString()) }
        et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The check is for exactly six characters. Shorter input gets no message on this
                // path, and a full six digits reports once and then the dialog closes.
                if (hideBtn && s.length == 6) report(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Asks the window to show the keyboard. If the dialog does not exist yet, nothing happens.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    private fun report(pwd: String) {
        if (pwd.length != 6) {
            showMsg("请输入6位交易密码")
            return
        }
        // The listener is called before dismiss. If no listener is set, the dialog still closes.
        listener?.response(pwd)
        dismiss()
    }

    override fun getCustomHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }
}
