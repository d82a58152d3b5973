/*
 * Handles JPush broadcasts by logging each action with its extras. A custom message whose EXTRA
 * JSON carries a code equal to this device's UUID logs the current user out. Logout clears the
 * header through CommonUtils. It then either opens LoginSelectActivity in a fresh task when the
 * app is in front, or sets MyApplication.isNeedLogout instead.
 */
package com.dorvodex.arthour.service

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.util.CommonUtils
import org.json.JSONException
import org.json.JSONObject

class MyReceiver : BroadcastReceiver() {
    private val TAG = "JPush"
    override fun onReceive(context: Context, intent: Intent) {

        // Any exception, including a failed !! on a missing extra or JSONException from
        // processCustomMessage, is caught, logged and dropped here, ending the broadcast with no action.
        try {
            val bundle: Bundle? = intent.extras
            // printBundle dereferences the bundle with !!, so an intent without extras throws
            // here, before any action is dispatched.
            Log.e(TAG, "[MyReceiver] onReceive - " + intent!!.action + ", extras: " + printBundle(bundle))
            if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
                val regId = bundle!!.getString("cn.jpush.android.REGISTRATION_ID")
                Log.e(TAG, "[MyReceiver] 接收Registration Id : " + regId!!)
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
                Log.e(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle!!.getString("cn.jpush.android.MESSAGE")!!)
                // A custom message without MESSAGE text throws at the !! above, so the logout
                // check runs only when MESSAGE is present.
                processCustomMessage(context, bundle)
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                Log.e(TAG, "[MyReceiver] 接收到推送下来的通知")
                val notificationId = bundle!!.getInt("cn.jpush.android.NOTIFICATION_ID")
                Log.e(TAG, "[MyReceiver] 接收到推送下来的通知的ID: $notificationId")
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                Log.e(TAG, "[MyReceiver] 用户点击打开了通知")
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {
                Log.e(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle!!.getString("cn.jpush.android.EXTRA")!!)
            } else if ("cn.jpush.android.intent.CONNECTION" == intent.action) {
                val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                Log.e(TAG, "[MyReceiver]" + intent.action + " connected state change to " + connected)
            } else {
                Log.e(TAG, "[MyReceiver] Unhandled intent - " + intent.action!!)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[MyReceiver] onReceive - broadcast dropped", e)
        }


    }

    // 打印所有的 intent extra 数据
    private fun printBundle(bundle: Bundle?): String {
        val sb = StringBuilder()
        // Known keys are read with typed getters. EXTRA JSON is expanded into one line per entry,
        // so {"code":"abc"} appends "key:cn.jpush.android.EXTRA, value: [code - abc]". An empty
        // EXTRA appends nothing.
        for (key in bundle!!.keySet()) {
            when (key) {
                "cn.jpush.android.NOTIFICATION_ID" -> sb.append("\nkey:" + key + ", value:" + bundle.getInt(key))
                "cn.jpush.android.CONNECTION_CHANGE" -> sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key))
                "cn.jpush.android.EXTRA" -> if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.e(TAG, "This message has no Extra data")
                } else {
                    try {
                        val json = JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
                        val keys = json.keys()
                        while (keys.hasNext()) {
                            val myKey = keys.next()
                            sb.append("\nkey:" + key + ", value: [" +
                                    myKey + " - " + json.optString(myKey) + "]")
                        }
                    } catch (e: JSONException) {
                        // Only the JSONObject constructor can throw here, so malformed EXTRA adds
                        // no lines to the output.
                        Log.e(TAG, "Get message extra JSON error!")
                    }
                }
                else -> sb.append("\nkey:" + key + ", value:" + bundle.get(key))
            }
        }
        return sb.toString()
    }

    @Throws(JSONException::class)
    private fun processCustomMessage(context: Context, bundle: Bundle) {
        // A parse failure propagates to the catch in onReceive. JSON without a "code" key causes
        // no action.
        val json = JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
        if (json.has("code")) {
            val code = json.getString("code")
            // 加个判断，防止 所有人都下线了
            if (CommonUtils.getUUID(context) == code) {
                logout(context)
            }
        }
    }

    private fun logout(context: Context) {
        // With no logged-in user the push is ignored and the header is left as it is.
        if (MyApplication.loginUser != null) {
            CommonUtils.clearHeader(context)
            // In the foreground, the login screen is opened at once and the existing task is
            // cleared. In the background, logout is deferred through isNeedLogout.
            if (isRunningForeground(context)) {
                // NEW_TASK is required because a receiver's context is not an activity.
                context.startActivity(
                    Intent(context, LoginSelectActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("logout", true)
                )
            } else {
                //不在前台时，标记为稍后退出
                MyApplication.isNeedLogout = true
            }
        }
    }

    //判断app是否在前台
    fun isRunningForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Asks for at most one task, the top one.
        val taskList = activityManager.getRunningTasks(1)
        // An empty task list throws here, and onReceive catches it after the header has already
        // been cleared.
        val componentInfo = taskList[0].topActivity
        // A null topActivity compares unequal, so the app is treated as being in the background.
        return componentInfo?.packageName == context.packageName
    }
}
