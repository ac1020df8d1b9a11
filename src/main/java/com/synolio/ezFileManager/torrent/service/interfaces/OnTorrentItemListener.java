/*
 * Callbacks that TorrentItem raises for one download: init progress as position over total, then
 * wait, download, completion or stop.
 */
package com.synolio.ezFileManager.torrent.service.interfaces;

import com.synolio.ezFileManager.torrent.service.item.TorrentItem;

public interface OnTorrentItemListener {
	
	void onTorrentInit(TorrentItem torrent, long pos, long total);
	
	void onTorrentWait(TorrentItem torrent);
	void onTorrentDownload(TorrentItem torrent);
	void onTorrentComplete(TorrentItem torrent);
	void onTorrentStop(TorrentItem torrent);
	
	
}
