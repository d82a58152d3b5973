// Stand-in for JPush's message receiver (cn.jpush.android.service.JPushMessageReceiver), which the app
// subclasses. No push cloud delivers anything here, so a broadcast it gets is ignored.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
