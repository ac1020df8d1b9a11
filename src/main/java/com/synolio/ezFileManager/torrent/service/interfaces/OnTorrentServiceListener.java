/*
 * Callbacks for the torrent service starting and for a change of its STATE_TYPE.
 */
package com.synolio.ezFileManager.torrent.service.interfaces;

public interface OnTorrentServiceListener {
	
	void onTorrentServiceStart();
	void onTorrentStateType(IncTorrentService.STATE_TYPE type);
}
