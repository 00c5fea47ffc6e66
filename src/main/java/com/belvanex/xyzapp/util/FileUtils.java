package com.belvanex.xyzapp.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name checks and file helpers. Extensions are returned with their dot and in their original
 * case, e.g. "Part.STL" gives ".STL"; a name without a dot has the extension "".
 */
public class FileUtils {

    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean isPdf(String name) {
        return name.toLowerCase().endsWith(".pdf");
    }

    public static boolean isStl(String name) {
        return name.toLowerCase().endsWith(".stl");
    }

    public static boolean is3w(String name) {
        return name.toLowerCase().endsWith(".3w");
    }

    public static boolean is3cp(String name) {
        return name.toLowerCase().endsWith(".3cp");
    }

    /**
     * The files the folder screens list: documents (pdf) and printable models (stl, 3w, 3cp).
     */
    public static boolean isSupportedDocument(String name) {
        return isPdf(name) || isStl(name) || is3w(name) || is3cp(name);
    }

    /**
     * The files fetched from the FTP server are the ones the folder screens can show.
     */
    public static boolean isImportable(String name) {
        return isSupportedDocument(name);
    }

    /**
     * Creates the file, and its folders, replacing any file already at path.
     */
    public static File createEmptyFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        return file;
    }

    public static void copyFile(String src, String dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies the stream to its end, however little it reports as available. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Downloaded gallery models are kept per model in the public Downloads folder, where My
     * downloads lists them: Downloads/<modelId>/.
     */
    public static String getGalleryDirPath(String modelId) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + modelId + File.separator;
    }

    public static String getGalleryFilePath(String modelId, String fileName) {
        return getGalleryDirPath(modelId) + fileName;
    }

    public static File createGalleryDir(String modelId) {
        File dir = new File(getGalleryDirPath(modelId));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The working copy of a model opened for printing.
     */
    public static File createPrintFile(File cacheDir) throws IOException {
        return createEmptyFile(new File(cacheDir, "print.stl").getPath());
    }
}
