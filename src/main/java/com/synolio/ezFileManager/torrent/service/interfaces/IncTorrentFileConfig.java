/*
 * Contract for the torrent settings store. It holds the download folder, the network and power
 * conditions, and the download, peer and speed limits with their list positions. It also holds the
 * list of torrent histories. The listener callback takes a CHANGE_TYPE that names the kind of
 * setting or history change. TorrentThread saves each phase of a download through
 * replaceTorrentFileHistory.
 */
package com.synolio.ezFileManager.torrent.service.interfaces;

import com.synolio.torrent.history.TorrentFileHistory;

import java.util.ArrayList;

public interface IncTorrentFileConfig {

	/**
	 * Kinds of change passed to OnTorrentFileConfigListener; the first three concern the history
	 * list, the rest single settings.
	 */
	enum CHANGE_TYPE {REPLACE_HISTORY,ADD_TORRENT, DEL_TORRENT, DOWN_COUNT, DOWN_PEER, DOWN_SPEED, ONLY_WIFI, CHARGING, BATTERY_20};

	String getDownloadPath();
	boolean isOnlyWifi();
	boolean isCharge();
	boolean isBatteryLimit();
	boolean isShareName();
	int getDownMax();
	int getConPeer();
	int getDownSpeed();
	
	void setDownloadPath(String path);
	void setOnlyWifi(boolean onlyWifi);
	void setCharge(boolean charge);
	void setBatteryLimit(boolean batteryLimit);
	void setShareName(boolean shareName);

	int getDownMaxPosition();
	int getConPeerPosition();
	int getDownSpeedPosition();

	void setDownMaxPosition(int position);
	void setConPeerPosition(int position);
	void setDownSpeedPosition(int position);
	
	ArrayList<TorrentFileHistory> getTorrentFileHistoryList();
	void replaceTorrentFileHistory(TorrentFileHistory history);
	void addTorrentFileHistory(TorrentFileHistory history);
	void removeTorrentFileHistory(String torrentFilePath);
	
	interface OnTorrentFileConfigListener {
		void OnTorrentCofingChange(CHANGE_TYPE type);
	}
	
	void addTorrentFileConfigListener(OnTorrentFileConfigListener listener);
	void removeTorrentFileConfigListener(OnTorrentFileConfigListener listener);
	
	void onDestroy();
	
}
