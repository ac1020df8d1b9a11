/*
 * Contract for one torrent download, covering its metadata and disk, total, selected and completed
 * sizes, and per-file progress and selection keyed by file name. It also covers start and stop,
 * speed and remaining time, peer limits and counts, a rate cap, and a tick method whose calling
 * schedule it leaves open.
 */
package com.synolio.torrent.interfaces;

import com.synolio.torrent.Metafile;
import com.synolio.torrent.disk.TorrentDisk;

public interface IncTorrent {
	
	public Metafile getMetafile();
	public TorrentDisk getTorrentDisk();
	public long getTotalSize();
    public long getSelectedSize();
	public long getCompleted();
	public long getFileDownloaded(String fileName);
	public int getFileProgress(String fileName);
	public boolean isExistedDownloadFile();
	public void setCheck(String fileName,boolean isCheck);
	public void startDownload();
	public void stopDownload();
	public float getSpeed();
	public int getRemainTime();
	public int getProgress();
	public void setMaxPeers(int count);
	public int getActivePeers();
	public int getTotalPeers();	
	public void setMaxDownloadRate(int rate);
	public boolean isNotExistedPeer();
	public boolean isPause();
	public void removeUncheckFile();
    public boolean isCompleted();
    public void tick();
}
