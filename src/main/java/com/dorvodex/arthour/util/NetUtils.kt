package com.dorvodex.arthour.util

import android.content.Context
import android.net.ConnectivityManager

object NetUtils {

    /**
     * True when the system reports an active, connected network.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
