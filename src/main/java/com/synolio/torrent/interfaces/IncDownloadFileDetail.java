/*
 * Marker interface with no methods; DownloadFileDetail implements it.
 */
package com.synolio.torrent.interfaces;

public interface IncDownloadFileDetail {
	
}
