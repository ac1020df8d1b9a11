package com.synolio.ezFileManager.utils;

/**
 * Splits file names and paths: "/a/b/c.txt" has the path "a/b/", the name "c.txt", the base name
 * "c" and the extension "txt".
 */
public class FilenameUtils {

    public static String getName(String fileName) {
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    /**
     * The text after the last dot of the name, "" when it has none.
     */
    public static String getExtension(String fileName) {
        String name = getName(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getBaseName(String fileName) {
        String name = getName(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The folder part without the leading "/" and with the trailing one.
     */
    public static String getPath(String fileName) {
        String path = fileName.substring(0, fileName.lastIndexOf('/') + 1);
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
