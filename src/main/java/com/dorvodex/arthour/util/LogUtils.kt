/*
 * Writes info-level messages to the Android log under the tag "arthour".
 */
package com.dorvodex.arthour.util

import android.util.Log

object LogUtils {

    fun i(msg: String) {
        Log.i("arthour", msg)
    }
}
