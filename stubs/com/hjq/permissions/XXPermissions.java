// Stand-in for XXPermissions (library not served): checks runtime permissions with the platform,
// asks for the missing ones through a headless fragment and reports the outcome to the callback.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects permissions without duplicates; request reports at once through the interceptor's
 * granted hook when none is missing. Otherwise a headless PermissionFragment, added once the
 * interceptor runs the request, asks the platform and reports the granted and denied lists.
 */
public final class XXPermissions {
    private final Activity activity;
    private final ArrayList<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor = new IPermissionInterceptor() { };

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        for (String p : permissions) {
            if (!this.permissions.contains(p)) this.permissions.add(p);
        }
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /** Reports at once if nothing is missing; otherwise asks first and reports on the answer. */
    public void request(OnPermissionCallback callback) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            interceptor.grantedPermissionRequest(activity, permissions, true, callback);
            return;
        }
        interceptor.launchPermissionRequest(activity, missing, () -> {
            PermissionFragment fragment = new PermissionFragment();
            fragment.all = permissions;
            fragment.missing = missing;
            fragment.interceptor = interceptor;
            fragment.callback = callback;
            activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        });
    }

    /** Opens the app's page in the system settings, where the user can grant permissions by hand. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        // Ignores the permissions argument and always opens the app's details page, whereas the
        // library picks a settings page suited to the permissions given.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    private static List<String> missing(Activity activity, List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        return missing;
    }

    /** Asks for the missing permissions when added, reports once answered and removes itself. */
    public static final class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 1;
        List<String> all;
        List<String> missing;
        IPermissionInterceptor interceptor;
        OnPermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // re-created by the system after the request was lost
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) return;
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> denied = missing(activity, all);
            List<String> granted = new ArrayList<>(all);
            granted.removeAll(denied);
            if (!granted.isEmpty()) {
                interceptor.grantedPermissionRequest(activity, granted, denied.isEmpty(), callback);
            }
            if (!denied.isEmpty()) {
                boolean never = false;
                for (String p : denied) {
                    never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
                }
                interceptor.deniedPermissionRequest(activity, denied, never, callback);
            }
            callback = null;
        }
    }
}
