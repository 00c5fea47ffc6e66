/*
 * Java front end to a native mesh library that is loaded when the class is first initialized.
 * Every public method claims a single static busy flag, calls its native counterpart and clears
 * the flag in finally. As a result only one call runs at a time across all threads, and a second
 * caller gets an Exception instead of waiting.
 */
package com.belvanex.xyzndk.repair;

public class XyzNdkRepair
{
    private static volatile boolean isRunning = false;

    /**
     * Synchronized so two threads cannot both see the flag clear and both set it; the flag is
     * later cleared without the lock, and volatile makes that reset visible to the next acquire.
     */
    private static synchronized void acquire() throws Exception {
        if (isRunning) throw new Exception("At same time, only one thread can use Repair API.");
        isRunning = true;
    }

    private static native void cModelRepair(String path);
    public static void modelRepair(String path) throws Exception {
        acquire();
        try {
            cModelRepair(path);
        } finally {
            // Cleared even when the native call throws, so one failure does not lock out every
            // later call.
            isRunning = false;
        }
    }

    private static native XyzStlData cModelRepairFromData(float[] floatArray, int facetsNum, OnProgressListener listener);
    public static XyzStlData modelRepairFromData(float[] floatArray, int facetsNum, OnProgressListener listener) throws Exception {
        acquire();
        try {
            return cModelRepairFromData(floatArray, facetsNum, listener);
        } finally {
            isRunning = false;
        }
    }

    private static native XyzStlData cMeshPreprocessorFromFile(String path, OnProgressListener listener);
    public static XyzStlData meshPreprocessorFromFile(String path, OnProgressListener listener) throws Exception {
        acquire();
        try {
            return cMeshPreprocessorFromFile(path, listener);
        } finally {
            isRunning = false;
        }
    }

    private static native XyzStlData cMeshReduceFromFile(String path, OnProgressListener listener);
    public static XyzStlData meshReduceFromFile(String path, OnProgressListener listener) throws Exception {
        acquire();
        try {
            return cMeshReduceFromFile(path, listener);
        } finally {
            isRunning = false;
        }
    }
    private native static boolean cFlawsDetect(String filePath, int format);
    public static boolean flawsDetect(String filePath, int format) throws Exception {
        acquire();
        try {
            return cFlawsDetect(filePath, format);
        } finally {
            isRunning = false;
        }
    }

    /**
     * Handed through unchanged to the native calls that take a listener.
     */
    public interface OnProgressListener
    {
        void showProgress(final int percentage);
    }

    static {
        System.loadLibrary("XyzNdkRepair");
    }
}
