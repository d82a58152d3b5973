/*
 * Static toast helpers: each takes either text or a string resource id and shows a short, long or
 * caller-chosen duration toast. Every call passes through the isShow switch, which is fixed to
 * true.
 */
package com.dorvodex.arthour.util

import android.content.Context
import android.widget.Toast

/**
 * Any attempt to build an instance throws from init, so only the companion's functions are usable.
 */
class T private constructor() {
    init {
        throw UnsupportedOperationException("cannot be instantiated")
    }

    companion object {
        /**
         * Shared gate for every helper below; making it false would silence all of them.
         */
        private val isShow = true
        fun showShort(context: Context, message: CharSequence) {
            if (isShow) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showShort(context: Context, message: Int) {
            if (isShow) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showLong(context: Context, message: CharSequence) {
            if (isShow) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        fun showLong(context: Context, message: Int) {
            if (isShow) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        fun show(context: Context, message: CharSequence, duration: Int) {
            if (isShow) Toast.makeText(context, message, duration).show()
        }

        /**
         * The Int overloads treat message as a string resource id, not as text to display.
         */
        fun show(context: Context, message: Int, duration: Int) {
            if (isShow) Toast.makeText(context, message, duration).show()
        }
    }


}
