// Stand-in for JPush's background service (cn.jpush.android.service.JCommonService), which the app
// subclasses. There is no push connection to keep, so it does nothing and cannot be bound.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
