/*
 * Permission groups are checked one name at a time, and one missing name asks for the whole group.
 * The answer waits in a single static slot until the activity passes the system's result to
 * onRequestPermissionsResult, so checkPermission must be called on an activity that forwards
 * results, as BaseFragmentActivity does.
 */
package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

/**
 * Answers at once when a permission is granted, else asks for it and answers from the result,
 * which the activity hands on to onRequestPermissionsResult.
 */
public class PermissionManager {

    public enum PERMISSIONS {
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        private final String[] permissions;

        PERMISSIONS(String... permissions) {
            this.permissions = permissions;
        }
    }

    /**
     * Shared by every request; results with other codes are ignored.
     */
    private static final int REQUEST_CODE = 4711;
    /**
     * Only one request is tracked: a second checkPermission before the first result replaces the
     * first callback.
     */
    private static IValueCallback<Boolean> pendingCallback;

    public static void checkPermission(Activity activity, PERMISSIONS permission, IValueCallback<Boolean> callback) {
        for (String name : permission.permissions) {
            if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                pendingCallback = callback;
                activity.requestPermissions(permission.permissions, REQUEST_CODE);
                return;
            }
        }
        callback.callback(true);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as denied; otherwise
        // every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        IValueCallback<Boolean> callback = pendingCallback;
        // Cleared before the call so the callback can start a new request.
        pendingCallback = null;
        callback.callback(granted);
    }
}
