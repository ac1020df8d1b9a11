/*
 * Accessor pairs that TorrentFileHistory overrides, one setter and getter per value. Error, init
 * mode, total size and pause size are not declared here, so code holding only this interface
 * cannot reach them, and TorrentHistoryConvert works with the concrete class.
 */
package com.synolio.torrent.interfaces;

import com.synolio.torrent.history.DownloadFileDetail;
import com.synolio.torrent.history.TorrentFileHistory;

import java.util.ArrayList;

public interface IncTorrentFileHistory {
    public void setTorrentFilePath(String path);
    public String getTorrentFilePath();
    public void setDownloadPath(String path);
    public String getDownloadPath();
    public void setProgress(int progress);
    public int getProgress();
    public void setState(TorrentFileHistory.State state);
    public TorrentFileHistory.State getState();
    public void setDownloadFileInfo(ArrayList<DownloadFileDetail> info);
    public ArrayList<DownloadFileDetail> getDownloadFileInfo();
    public void setStartTime(long start);
    public long getStartTime();
    public void setLastTime(long end);
    public long getLastTime();
    public void setDownloadRate(int rate);
    public int getDownloadRate();
}
