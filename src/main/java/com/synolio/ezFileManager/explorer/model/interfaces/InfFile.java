/*
 * Defines a file wrapper that exposes its File, path, name, extension, size and directory flag,
 * and lets the file be replaced.
 */
package com.synolio.ezFileManager.explorer.model.interfaces;

import java.io.File;

public interface InfFile {
	public File getFile();
	public String getFilePath();
	public String getFileName();
	public String getExtension();
    public long getFileSize();
    public boolean isDirectory();

    public void setFile(File file);
}
