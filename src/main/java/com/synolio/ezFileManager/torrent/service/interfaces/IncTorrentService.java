/*
 * Contract for the torrent service: it exposes the settings store, the thread manager and
 * notifications, and holds the current STATE_TYPE.
 */
package com.synolio.ezFileManager.torrent.service.interfaces;

import com.synolio.ezFileManager.notification.NotifyManager;

public interface IncTorrentService {

	enum STATE_TYPE {TORRENT_MAIN, TORRENT_MAIN_CHOICE};

	IncTorrentFileConfig getTorrentFileConfig();
	IncTorrentThreadManager getTorrentThreadManager();
	NotifyManager getNotifyManager();
	
	STATE_TYPE getTorrentState();
	void setTorrentState(STATE_TYPE type);
	
	void stopService();
}
