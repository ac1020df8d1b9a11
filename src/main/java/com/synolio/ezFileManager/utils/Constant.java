package com.synolio.ezFileManager.utils;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.model.LocalFile;

import java.io.File;

/**
 * Icons by file type.
 */
public class Constant {

    /**
     * The name of the drawable that shows the type of f, bt_icon_etc when there is none.
     */
    public static String getFileIcon(File f) {
        String ext = FilenameUtils.getExtension(f.getName()).toLowerCase();
        LocalFile file = new LocalFile(f);
        if (ext.equals("torrent")) {
            return "bt_icon_torrent";
        } else if (ext.equals("zip")) {
            return "bt_icon_zip";
        } else if (file.isImage()) {
            return "bt_icon_image";
        } else if (file.isVideo()) {
            return "bt_icon_video";
        } else if (file.isAudio()) {
            return "bt_icon_music";
        } else if (file.isDoc()) {
            return "bt_icon_doc";
        }
        return "bt_icon_etc";
    }

    /**
     * The drawable id of getFileIcon.
     */
    public static int getIcon(String fileName) {
        try {
            return R.drawable.class.getField(getFileIcon(new File(fileName))).getInt(null);
        } catch (Exception e) {
            return R.drawable.bt_icon_etc;
        }
    }
}
