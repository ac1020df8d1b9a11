/*
 * Wraps a java.io.File, through AbsLocalFile, with two path slots used when a file is copied
 * somewhere else, and sorts files into document, image, audio and video groups. The group checks
 * read the MIME type from the base class. When that type is null, the document check falls back to
 * the file extension. isTotal is true as soon as any one group matches.
 */
package com.synolio.ezFileManager.explorer.model;

import com.synolio.ezFileManager.explorer.model.abstacts.AbsLocalFile;
import com.synolio.ezFileManager.explorer.model.interfaces.InfFile;

import java.io.File;

public class LocalFile extends AbsLocalFile implements InfFile {

    private String rootPath;
    /**
     * Destination path, built by setOutPath from a root-relative remainder or set whole by
     * setRenameOutPath; it stays null until one of them runs.
     */
    private String outPath;

    public LocalFile(File f){
        super(f);
    }


    /**
     * Places the path relative to compareRootPath under newPath. Root "/a", full "/a/b/c.txt" and
     * new "/x" give "/x/b/c.txt". Only the leading compareRootPath is removed.
     */
    public void setOutPath(String compareRootPath,String fullPath, String newPath){
        // 대상 경로 + 기준 경로를 뺀 상대경로
        this.outPath = newPath + (fullPath.startsWith(compareRootPath) ? fullPath.substring(compareRootPath.length()) : fullPath.replace(compareRootPath,""));
    }

    /**
     * Stores fullPath unchanged as the destination and replaces whatever setOutPath built.
     */
    public void setRenameOutPath(String fullPath){
        this.outPath = fullPath;
    }


    public String getOutPath(){
        return outPath;
    }


    public void setRootPath(String path){
        this.rootPath = path;
    }

    public String getRootPath(){
        return rootPath;
    }

    private boolean isDocFile() {
        // Takes everything after the last dot of the absolute path, so "/sdcard/Report.HWP" gives
        // "HWP". With no dot, lastIndexOf is -1 and the whole path is used, which matches none of
        // the four extensions.
        String ext = this.getFile().getAbsolutePath().substring(getFile().getAbsolutePath().lastIndexOf(".") + 1, this.getFile().getAbsolutePath().length());
        return (ext.equalsIgnoreCase("hwp") || ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("xls") ||ext.equalsIgnoreCase("txt"));
    }

    public boolean isDoc() {
        String mimeType = super.getMimeType();
        // Without a MIME type only the extension can decide, so the hwp/ppt/xls/txt list is the
        // fallback.
        if (mimeType == null) {
            return this.isDocFile();
        }
        if (!mimeType.endsWith("ms-excel") && !mimeType.endsWith("ms-powerpoint") && !mimeType.endsWith("msword") &&
                !mimeType.startsWith("text/") &&
                !mimeType.startsWith("application/rtf")
                && !(mimeType.startsWith("application/pdf"))) {
            return false;
        }
        return true;
    }

    public boolean isImage() {
        final String mimeType = this.getMimeType();
        return mimeType != null && mimeType.startsWith("image/");
    }

    public boolean isAudio() {
        final String mimeType = this.getMimeType();
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public boolean isVideo() {
        final String mimeType = this.getMimeType();
        return mimeType != null && mimeType.startsWith("video/");
    }

    public boolean isTotal() {
        return isVideo() || isDoc() || isAudio() || isImage();
    }


}
