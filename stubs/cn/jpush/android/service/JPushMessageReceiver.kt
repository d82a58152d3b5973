// Stand-in for JPush's message receiver (cn.jpush.android.service.JPushMessageReceiver), which the app
// subclasses. No push cloud delivers anything here: the push stand-in's broadcast to it stands for the user's
// tap on a notification. As the push service does, the tap opens the notification's screen (the "intent" URI
// that a push names as its target) and tells the app's receivers through NOTIFICATION_OPENED.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("intent")?.let {
            context.startActivity(Intent.parseUri(it, Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        context.sendBroadcast(Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(context.packageName).putExtras(intent))
    }
}
