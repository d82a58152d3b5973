/*
 * Converts dp values to pixels and reads the screen's pixel size from the context's current
 * display metrics.
 */
package com.dorvodex.arthour.util

import android.content.Context

/**
 * A class with a companion object, because Java callers write ScreenUtils.Companion.dp2px(...).
 */
class ScreenUtils {
    companion object {
        fun dp2px(context: Context, dp: Float): Int {
            // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
            // 27.5 + 0.5 = 28.
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }

        fun getScreenWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        fun getScreenHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }
    }
}
