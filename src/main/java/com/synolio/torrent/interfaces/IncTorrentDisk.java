/*
 * Contract for the disk store behind a torrent. init takes a creation listener and a flag to force
 * validation, and resume takes its own listener; both may throw IOException. Per-piece queries
 * report completion, length and downloaded amount by piece index.
 */
package com.synolio.torrent.interfaces;

import com.synolio.torrent.disk.DiskCreateListener;
import com.synolio.torrent.disk.ResumeListener;
import com.synolio.torrent.file.TorrentFileInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public interface IncTorrentDisk {
	public boolean init(DiskCreateListener listener,boolean forceValidation) throws IOException;  
	public ArrayList<TorrentFileInformation> getTorrentFileInfo();
	public boolean isCompleted(int pieceIndex);
    public Long getCompleted();
	public File multiTorrentDirectory();
	public int getLength(int pieceIndex);
	public void resume(ResumeListener listener)throws IOException;
	public void close();
	public boolean isLeakMemory();
	public int getDownloaded(int pieceIndex);
	public void initStop();
}
