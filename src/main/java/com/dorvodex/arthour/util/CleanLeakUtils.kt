package com.dorvodex.arthour.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Called from onDestroy: clears static or system references that would keep the finishing
 * activity alive. Each step is best effort; a field missing on this device is skipped.
 */
object CleanLeakUtils {

    /**
     * Drops the views of this context that the InputMethodManager still holds.
     */
    fun fixInputMethodManagerLeak(context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        for (name in arrayOf("mCurRootView", "mServedView", "mNextServedView")) {
            try {
                val f = InputMethodManager::class.java.getDeclaredField(name)
                f.isAccessible = true
                val v = f.get(imm)
                if (v is View && v.context === context) f.set(imm, null)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Huawei ROMs keep the last activity in GestureBoostManager.sGestureBoostManager.mContext.
     */
    fun fixHuaWeiMemoryLeak(context: Context) {
        try {
            val c = Class.forName("android.gestureboost.GestureBoostManager")
            val f = c.getDeclaredField("sGestureBoostManager")
            f.isAccessible = true
            val manager = f.get(null) ?: return
            val contextField = c.getDeclaredField("mContext")
            contextField.isAccessible = true
            if (contextField.get(manager) === context) contextField.set(manager, null)
        } catch (e: Throwable) {
        }
    }

    /**
     * Empties android.text.TextLine's static cache, whose entries keep the last spans drawn.
     */
    fun fixTextLineCacheLeak() {
        try {
            val f = Class.forName("android.text.TextLine").getDeclaredField("sCached")
            f.isAccessible = true
            val cached = f.get(null) as? Array<*> ?: return
            synchronized(cached) {
                java.util.Arrays.fill(cached as Array<Any?>, null)
            }
        } catch (e: Throwable) {
        }
    }
}
