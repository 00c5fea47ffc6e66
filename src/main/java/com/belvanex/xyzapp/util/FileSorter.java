package com.belvanex.xyzapp.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a folder listing in place. Folders always come before files; names compare without case.
 * extension is the filter the listing was made with ("" for none).
 */
public class FileSorter {

    public static void sortByName(File dir, File[] files, String extension) {
        sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
    }

    /**
     * Newest first.
     */
    public static void sortByModified(File dir, File[] files, String extension) {
        sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
    }

    /**
     * Largest first.
     */
    public static void sortBySize(File dir, File[] files, String extension) {
        sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.length(), left.length());
            }
        });
    }

    /**
     * By the name without the filtered extension, so "part.stl" sorts before "part2.stl".
     */
    public static void sortByFileName(File dir, File[] files, final String extension) {
        sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return stripExtension(left.getName(), extension)
                        .compareToIgnoreCase(stripExtension(right.getName(), extension));
            }
        });
    }

    /**
     * "model.stl" and ".stl" give "STL"; a name without a dot is returned upper-cased.
     */
    public static String getExtensionUpper(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toUpperCase();
    }

    private static String stripExtension(String name, String extension) {
        if (extension.length() > 0 && name.toLowerCase().endsWith(extension.toLowerCase())) {
            return name.substring(0, name.length() - extension.length());
        }
        return name;
    }

    private static void sort(File[] files, final Comparator<File> order) {
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                if (left.isDirectory() != right.isDirectory()) {
                    return left.isDirectory() ? -1 : 1;
                }
                return order.compare(left, right);
            }
        });
    }
}
