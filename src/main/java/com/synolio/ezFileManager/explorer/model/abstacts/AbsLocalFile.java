package com.synolio.ezFileManager.explorer.model.abstacts;

import android.webkit.MimeTypeMap;

import com.synolio.ezFileManager.explorer.model.interfaces.InfFile;
import com.synolio.ezFileManager.utils.FilenameUtils;

import java.io.File;

/**
 * A local file with its size read once, when it is set.
 */
public abstract class AbsLocalFile implements InfFile {
    private File file;
    private long fileSize;

    public AbsLocalFile(File file) {
        setFile(file);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getFilePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    /**
     * The extension of the name, null when it has none.
     */
    @Override
    public String getExtension() {
        String ext = FilenameUtils.getExtension(file.getName());
        return ext.length() == 0 ? null : ext;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public void setFile(File file) {
        this.file = file;
        this.fileSize = file.length();
    }

    /**
     * The MIME type by extension, null when it is unknown.
     */
    public String getMimeType() {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FilenameUtils.getExtension(file.getName()).toLowerCase());
    }
}
