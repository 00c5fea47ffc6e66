package com.belvanex.xyzndk.slice;

/**
 * Static wrapper over the native slicing library. Every method blocks the calling thread until its
 * native call returns, so callers run it off the UI thread.
 */
public class XyzNdkSlice
{
    /**
     * Slices the STL named by the last token of the command line into the G-code file given after
     * --oxyz, with a "; key = value" header at its top. Returns 0 on success.
     */
    public static native int fnXYZ3r(String cmdLine, String option);

    /**
     * Turns the G-code at gcodePath into a .3w print file at out3wPath, using workDir as scratch
     * space. mode picks the printer family's format.
     */
    public static native void encryptGcode(String workDir, String gcodePath, String out3wPath, long mode);

    /**
     * Reads the header of a .3w (or plain .gcode) file; null when the file is unknown or unreadable.
     */
    public static native Xyz3wHeader get3wHeader(String path);

    static {
        // Loaded when the class is first used, before any native method can run. A missing library
        // makes class initialization fail.
        System.loadLibrary("XyzNdkSlice");
    }
}
