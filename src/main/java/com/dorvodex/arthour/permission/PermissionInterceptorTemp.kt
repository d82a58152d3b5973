package com.dorvodex.arthour.permission

import android.app.Activity
import android.widget.Toast
import com.hjq.permissions.IPermissionInterceptor

/**
 * Says what the missing permissions are for before the system asks for them.
 */
class PermissionInterceptorTemp : IPermissionInterceptor {

    override fun launchPermissionRequest(activity: Activity, permissions: List<String>, request: Runnable) {
        val text = permissions.map { PermissionsToDescriptionUtilsTemp.permissionsToDescription(it) }
            .distinct().joinToString("\n")
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        request.run()
    }
}
