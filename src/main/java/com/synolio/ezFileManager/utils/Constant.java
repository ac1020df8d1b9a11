package com.synolio.ezFileManager.utils;

import android.webkit.MimeTypeMap;

import com.synolio.ezFileManager.R;

import java.io.File;

/**
 * Icons by file type.
 */
public class Constant {

    /**
     * The name of the drawable that shows the type of f, or null when there is none.
     */
    public static String getFileIcon(File f) {
        String ext = FilenameUtils.getExtension(f.getName()).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (ext.equals("torrent")) {
            return "bt_icon_torrent";
        } else if (ext.equals("zip")) {
            return "bt_icon_zip";
        } else if (mime == null) {
            return null;
        } else if (mime.startsWith("image/")) {
            return "bt_icon_image";
        } else if (mime.startsWith("video/")) {
            return "bt_icon_video";
        } else if (mime.startsWith("audio/")) {
            return "bt_icon_music";
        } else if (mime.startsWith("text/") || mime.equals("application/pdf")) {
            return "bt_icon_doc";
        }
        return null;
    }

    /**
     * The drawable id of getFileIcon, bt_icon_etc when there is none.
     */
    public static int getIcon(String fileName) {
        try {
            return R.drawable.class.getField(getFileIcon(new File(fileName))).getInt(null);
        } catch (Exception e) {
            return R.drawable.bt_icon_etc;
        }
    }
}
