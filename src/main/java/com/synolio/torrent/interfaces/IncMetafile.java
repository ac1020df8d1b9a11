/*
 * Read-only view of a torrent's metadata: descriptive fields, total length, name, file count,
 * single-file flag and per-file piece placement.
 */
package com.synolio.torrent.interfaces;

import com.synolio.torrent.file.TorrentFileInformation;

import java.util.ArrayList;

public interface IncMetafile {
	public String getComment();
	public String getCreatedBy();
	public Long getCreationDate();
	public long getLength();
	public String getName();
	public int getFileCnt();
	public boolean isSingleFile();
	public ArrayList<TorrentFileInformation> getFileList();
	
}
