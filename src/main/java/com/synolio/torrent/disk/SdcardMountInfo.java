/*
 * Returns the root path of the first removable, mounted storage volume it finds, using
 * StorageManager volumes on API 30 and later and the app's per-volume external files folders
 * before that.
 */
package com.synolio.torrent.disk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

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
        Context context = EzFileManagerApplication.getContext();
        // StorageVolume.getDirectory is available from API 30.
        if (Build.VERSION.SDK_INT >= 30) {
            StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storage.getStorageVolumes()) {
                if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())
                        && volume.getDirectory() != null) {
                    return volume.getDirectory().getAbsolutePath();
                }
            }
            return null;
        }
        // getExternalFilesDirs gives one app folder per volume, and an entry is null when its
        // volume is unavailable.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                String path = dir.getAbsolutePath();
                int android = path.indexOf("/Android/");
                // The app folder lies under Android/ on the volume, so cutting the path there
                // leaves the volume root; e.g. /storage/card/Android/data/app/files becomes
                // /storage/card.
                return android < 0 ? path : path.substring(0, android);
            }
        }
        return null;
    }
}
