package com.synolio.torrent.disk;

import android.os.Environment;

import com.synolio.ezFileManager.EzFileManagerApplication;

import java.io.File;

/**
 * Finds the removable microSD card beside the internal storage.
 */
public class SdcardMountInfo {

    /**
     * The root of the removable card, or null when none is mounted.
     */
    public static String getMicroSDCardDirectory() {
        for (File dir : EzFileManagerApplication.getContext().getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                String path = dir.getAbsolutePath();
                int android = path.indexOf("/Android/");
                return android < 0 ? path : path.substring(0, android);
            }
        }
        return null;
    }
}
