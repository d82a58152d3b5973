// Stand-in for the QQ open SDK's entry point (com.tencent.tauth.Tencent), which no registry serves.
// QQ is not installed here, so every share answers the listener with onError, as the SDK does without QQ.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.os.Bundle

class Tencent private constructor() {

    /** Nothing is sent: the listener hears at once that QQ is absent. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener?) {
        listener?.onError(UiError(QQ_ABSENT, "未安装QQ"))
    }

    companion object {
        /** The error code shareToQQ reports: no QQ app to hand the share to. */
        const val QQ_ABSENT = -1

        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent()
    }
}
