/*
 * Lets any Activity request runtime permissions through XXPermissions. The caller fills a list
 * through the permissions lambda, and each entry is added to one request that also uses
 * PermissionInterceptorTemp. The result is forwarded to onGranted or onDenied, and a permanent
 * denial also opens the app's permission settings page.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.m7.imkfsdk.utils.ToastUtils
import com.dorvodex.arthour.permission.PermissionInterceptorTemp

/**
 * onDenied defaults to a no-op, so callers can pass only the list builder and onGranted.
 */
fun Activity.requestPerm(permissions: ArrayList<String>.() -> Unit, onGranted:(permissions: List<String>,all: Boolean) ->Unit, onDenied:(permissions: List<String>, never: Boolean) ->Unit = { list: List<String>, never: Boolean ->


}) {

    val request = XXPermissions.with(this)
    val list = ArrayList<String>()
    permissions(list)
    for (s in list){
        request.permission(s)
    }
    request.interceptor(PermissionInterceptorTemp())
    .request(object : OnPermissionCallback {

            override fun onGranted(permissions: List<String>, all: Boolean) {
                onGranted(permissions, all)
            }

            override fun onDenied(permissions: List<String>, never: Boolean) {
                if (never) {
                    ToastUtils.showShort("被永久拒绝授权，请手动授予读写权限")
                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                    XXPermissions.startPermissionActivity(this@requestPerm, permissions)
                } else {
                    ToastUtils.showShort("获取权限失败")
                }
                // Runs after the toast in both denial cases, and after the settings page has been
                // launched when the denial is permanent.
                onDenied(permissions, never)
            }
        })

}
