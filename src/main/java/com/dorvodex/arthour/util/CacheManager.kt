package com.dorvodex.arthour.util

import android.content.Context
import com.bumptech.glide.Glide
import com.dorvodex.arthour.interfaces.Cback

object CacheManager {

    /**
     * On a worker thread: clears Glide's disk cache, then deletes everything in the app's cache
     * folders. Calls back on that thread: onSuccess("") when done, onErr(0, message) on failure.
     */
    fun cleanCache(context: Context, callBack: Cback<String>) {
        val ctx = context.applicationContext
        Thread {
            try {
                Glide.get(ctx).clearDiskCache()
                for (dir in arrayOf(ctx.cacheDir, ctx.externalCacheDir)) {
                    dir?.listFiles()?.forEach { it.deleteRecursively() }
                }
                callBack.onSuccess("")
            } catch (e: Exception) {
                callBack.onErr(0, e.message ?: "")
            }
        }.start()
    }
}
