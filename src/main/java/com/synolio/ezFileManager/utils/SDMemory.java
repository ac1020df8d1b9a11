package com.synolio.ezFileManager.utils;

import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage helpers: the size of a volume and the paths below a file.
 */
public class SDMemory {

    public static class MemoryItem {
        public double totalSize;
        public double freeSize;
    }

    /**
     * Total and free bytes of the volume holding path; a path that does not exist throws
     * IllegalArgumentException.
     */
    public static MemoryItem getMemoryItem(String path) {
        if (!new File(path).exists()) {
            throw new IllegalArgumentException(path + " does not exist");
        }
        StatFs stat = new StatFs(path);
        MemoryItem item = new MemoryItem();
        item.totalSize = (double) stat.getBlockCountLong() * stat.getBlockSizeLong();
        item.freeSize = (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return item;
    }

    /**
     * Adds the path of f and of everything below it to list and returns list.
     */
    public static ArrayList<String> allFilePathList(ArrayList<String> list, File f) {
        if (f == null || !f.exists()) {
            return list;
        }
        list.add(f.getAbsolutePath());
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                allFilePathList(list, child);
            }
        }
        return list;
    }
}
