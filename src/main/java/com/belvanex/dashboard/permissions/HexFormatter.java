package com.belvanex.dashboard.permissions;

import android.os.Build;

/**
 * Hex text for printer codes, and whether this Android version asks for permissions at run time.
 */
public class HexFormatter {

    /**
     * For example 514 gives "0x202".
     */
    public static String toHex(int value) {
        return "0x" + Integer.toHexString(value).toUpperCase();
    }

    /**
     * Runtime permissions came with Android 6.0 (API 23); earlier versions grant them at install.
     */
    public static boolean requiresRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
