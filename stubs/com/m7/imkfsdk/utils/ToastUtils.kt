// Stand-in for the 7moor SDK's ToastUtils (library not served): a short toast in the application
// context, which the LitePalApplication stand-in holds (MyApplication extends it).
package com.m7.imkfsdk.utils

import android.widget.Toast
import org.litepal.LitePalApplication

object ToastUtils {
    fun showShort(text: CharSequence) {
        Toast.makeText(LitePalApplication.getContext(), text, Toast.LENGTH_SHORT).show()
    }
}
