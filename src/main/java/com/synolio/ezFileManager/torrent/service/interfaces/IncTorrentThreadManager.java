/*
 * Contract for the component that owns the TorrentItem list and the download threads. It starts
 * and stops the whole manager or single items, and adds an item from a history entry. It removes
 * an item with optional deletion of its files and history, and sets per-file check flags by
 * position.
 */
package com.synolio.ezFileManager.torrent.service.interfaces;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.interfaces.IncMetafile;

import java.util.ArrayList;

public interface IncTorrentThreadManager {
	ArrayList<TorrentItem> getTorrentItemList();
	ArrayList<TorrentItem> getTorrentItemList(TorrentFileHistory.State state);
	
	
	void startManager();
	void stopManager();
	void addTorrentThread(TorrentFileHistory history);
	void removeTorrentThread(TorrentItem item, boolean isRemoveFile, boolean isRemoveHisotry);
	
	void setDownloadCheckFile(TorrentItem item, int pos, boolean isCheck);
	
	void stopThread(TorrentItem torrent);
	void startThread(TorrentItem torrent);
	void setWait(boolean isWait);
	
	boolean isOverlap(IncMetafile metafile);
	
	void setOnServiceManagerListenr(ServiceManager.OnServiceManagerListenr listenr);
	ServiceManager.OnServiceManagerListenr getOnServiceManagerListener();
	
	void allRemoveViewListener();
	void checkMaxSize();
	
}
