/*
 * Answers permission questions: whether one permission is held, whether every grant result is
 * granted, and whether a set still needs requesting.
 */
package com.belvanex.dashboard.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Class to check permissions for actions
 */

public class PermissionChecker {
    public static boolean hasPermission(Context mContext, String permission){
        // PackageManager.PERMISSION_GRANTED is 0, so this is true only for a granted permission.
        return ActivityCompat.checkSelfPermission(mContext,permission  ) == 0;
    }

    public static boolean allGranted (Context mContext, int[] grantedPermissions) {
        boolean success = true;
        for ( int permission : grantedPermissions) {
            // An empty array leaves success true.
            success &= (permission == PackageManager.PERMISSION_GRANTED);
        }
        return success;
    }

    public static boolean shouldRequestPermissions(Context mContext, String[] permissions){
        // When this returns false, nothing is requested, whatever the list holds.
        if (HexFormatter.requiresRuntimePermissions()) {
            boolean allGranted = true;
            for(String permission : permissions){
                allGranted &= PermissionChecker.hasPermission(mContext,permission);
            }
            // True if any permission is missing; an empty array gives false.
            return !allGranted;
        }else{
            return false;
        }
    }

}
