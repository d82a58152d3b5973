package com.dorvodex.arthour.util.cache

import android.content.Context

/**
 * The players ask this for the address to play. No video-cache proxy library is served, so there
 * is no local caching proxy: the proxy hands back the address it is given and the player streams it
 * directly.
 */
object ProxyVideoCacheManager {
    private val proxy = Proxy()

    fun getProxy(ctx: Context): Proxy = proxy

    class Proxy {
        fun getProxyUrl(url: String): String = url
    }
}
