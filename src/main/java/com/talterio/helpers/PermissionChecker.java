/*
 * Tells whether every permission in a list is granted to this app, using the context held by
 * AppContextHolder, and stops at the first one that is not.
 */
package com.talterio.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.talterio.helpers.common.AppContextHolder;

/**
 * Runtime permission checks against the application context.
 */
public class PermissionChecker {

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean arePermissionsGranted(String[] permissions) {
        Context context = AppContextHolder.getInstance().getContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty array skips the loop and counts as all granted.
        return true;
    }
}
