// Stand-in for XXPermissions' IPermissionInterceptor (library not served): hooks around a permission
// request. Every hook has a default that just goes on.
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

public interface IPermissionInterceptor {
    /** Before the system asks for the missing permissions (e.g. to say why); run request to ask. */
    default void launchPermissionRequest(Activity activity, List<String> permissions, Runnable request) {
        request.run();
    }

    default void grantedPermissionRequest(Activity activity, List<String> granted, boolean all,
                                          OnPermissionCallback callback) {
        callback.onGranted(granted, all);
    }

    default void deniedPermissionRequest(Activity activity, List<String> denied, boolean never,
                                         OnPermissionCallback callback) {
        callback.onDenied(denied, never);
    }
}
