/*
 * Keeps the current job's model file, name, preview bitmap, cache file and status text in static
 * fields, so all callers in the process share one copy. setModelData replaces name, file and
 * preview together, while setModelFile changes only the file.
 */
package com.belvanex.dashboard.cache;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Holds the model file, its name and preview, the cache file and a status text of the current job
 */

public class JobFileCache {

    private static File cacheFile;
    private static File modelFile;
    private static Bitmap preview;
    private static String statusText="";
    private static String modelName;


    public static File getModelFile() {
        return modelFile;
    }

    public static void setModelFile(File modelFile) {
        JobFileCache.modelFile = modelFile;
    }

    public static void setModelData(File modelFile, String modelName, Bitmap preview){

        JobFileCache.modelName = modelName;
        JobFileCache.modelFile = modelFile;
        JobFileCache.preview = preview;
    }

    public static void setStatusText(String text){
        statusText = text;
    }

    public static Bitmap getPreview() {
        return preview;
    }

    public static void setCacheFile(File cacheFile) {
        JobFileCache.cacheFile = cacheFile;
    }

    public static int getModelSizeKb(){
        // modelFile must be set first; a null file throws NullPointerException here. The length is
        // truncated to whole kilobytes, so 2047 bytes gives 1.
        long fileLengthInBytes = modelFile.length();
        long fileLengthInKB = fileLengthInBytes / 1024;
        return  Integer.parseInt(String.valueOf(fileLengthInKB));
    }


    public static File getCacheFile() {
        return cacheFile;
    }


    public static String getStatusText() {
        return statusText;
    }

    public static boolean isCacheTooLarge(){
        // A cache file that was never set counts as too large.
        if(cacheFile==null) return true;
        long fileLengthInBytes = cacheFile.length();
        long fileLengthInKB = fileLengthInBytes / 1024;
        long fileLengthInMB = fileLengthInKB / 1024;
        // Both divisions truncate, so this turns true only from 105,906,176 bytes (101 MB);
        // 105,906,175 bytes still gives 100 and returns false.
        if(fileLengthInMB>100) return true;
        return false;
    }


    public static String getModelName() {
        return modelName;
    }
}
