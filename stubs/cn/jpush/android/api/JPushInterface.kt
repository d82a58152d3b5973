// Stand-in for the JPush push-cloud client (cn.jpush.android.api.JPushInterface), which no registry serves.
// There is no push cloud here: init does nothing, and setAlias answers its callback with a
// failure code, as the client does when it cannot reach the cloud.
package cn.jpush.android.api

import android.content.Context
import android.os.Handler
import android.os.Looper

object JPushInterface {
    /** The code setAlias reports: not registered with a push cloud (0 would mean success). */
    const val NOT_REGISTERED = 1

    /** No log to switch. */
    @JvmStatic
    fun setDebugMode(debugMode: Boolean) {
    }

    /** No cloud to register with. */
    @JvmStatic
    fun init(context: Context) {
    }

    /** Answers on the main thread, later, as the cloud's reply would arrive. */
    @JvmStatic
    fun setAlias(context: Context, alias: String?, callback: TagAliasCallback?) {
        Handler(Looper.getMainLooper()).post { callback?.gotResult(NOT_REGISTERED, alias, null) }
    }
}
