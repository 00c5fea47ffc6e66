/*
 * Viewer display modes, each with a fixed integer value, plus a process-wide static flag that
 * Viewer3DFragment sets for landscape-only devices; the flag is false until setSpecialDevice is
 * called.
 */
package com.belvanex.threedviewer;

/**
 * View Setting
 */
public class ViewerSettings {
    public enum ViewMode {
        MODEL(0),
        PRINTSPACE(1),
        CROSS_HORIZONTALLY(2),
        CROSS_VERTICALLY(3);

        private final int value;
        private ViewMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static boolean specialDevice;

    public static void setSpecialDevice(boolean isSpecial){
        specialDevice = isSpecial;
    }

    public static boolean isSpecialDevice(){
        return specialDevice;
    }
}
