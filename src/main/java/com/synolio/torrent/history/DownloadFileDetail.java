/*
 * Per-file entry of a history record, whose public fields TorrentHistoryConvert reads and writes
 * directly.
 */
package com.synolio.torrent.history;

import com.synolio.torrent.interfaces.IncDownloadFileDetail;

public class DownloadFileDetail implements IncDownloadFileDetail{
    public String fileName = null;
    public int progress = 0;
    public boolean isCheck = false;
    public long pauseSize = 0L;
}
