/*
 * Holds one torrent's saved download record: file paths, progress, state, error and init mode,
 * rate cap, sizes, timestamps and a list of per-file details. TorrentHistoryConvert copies every
 * field into a JSON object and back. It stores the enums by constant name, so renaming a constant
 * makes older saved text fail to parse. Only the accessors marked @Override belong to
 * IncTorrentFileHistory.
 */
package com.synolio.torrent.history;

import com.synolio.torrent.interfaces.IncTorrentFileHistory;

import java.util.ArrayList;

public class TorrentFileHistory implements IncTorrentFileHistory{
	
	public enum Error{
		NONE,MEMORYLEAK,FILENOTFOUND,DOWNLOADFILENOTFOUND
	}
	
	public enum State{
		DOWNLOADING,PAUSE,COMPLETED,INIT,ERROR,WAIT
	}
	
	public enum Init{
		NONE,DISKCREATE,DISKRESUME
	}

    private String torrentFilePath = null;
    private String downloadFilePath = null;
    private int progress = 0;
    /**
     * No default: setState must run before the record reaches
     * TorrentHistoryConvert.TorrentFileHistoryToJson, which calls toString on it.
     */
    private State state;
    private Error error = Error.NONE;
    private Init init = Init.NONE;
    /**
     * Saved under the JSON key "rate" through setDownloadRate and getDownloadRate.
     */
    private int maxDownloadRate = 0;
    /**
     * Starts null, and setDownloadFileInfo stores the given list itself, so later changes to that
     * list show up here. It must be set before serialization, which calls size on it.
     */
    private ArrayList<DownloadFileDetail> downloadFilesInfo;
    private long totalSize = 0L;
    private long pauseSize = 0L;
    private long startTime;
    private long lastTime;
    
    @Override
    public void setTorrentFilePath(String path) {
        this.torrentFilePath = path;
    }

	@Override
	public String getTorrentFilePath() {
		return this.torrentFilePath;
	}

	@Override
	public void setDownloadPath(String path) {
		this.downloadFilePath = path;
	}

	@Override
	public String getDownloadPath() {
		return this.downloadFilePath;
	}

	@Override
	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public int getProgress() {
		return this.progress;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}

	@Override
	public State getState() {
		return this.state;
	}
	
	public void setError(Error error) {
		this.error = error;
	}

	public Error getError() {
		return this.error;
	}
	
	public void setInit(Init init) {
		this.init = init;
	}

	public Init getInit() {
		return this.init;
	}

	@Override
	public void setDownloadFileInfo(ArrayList<DownloadFileDetail> info) {
		this.downloadFilesInfo = info;
	}

	@Override
	public ArrayList<DownloadFileDetail> getDownloadFileInfo() {
		return this.downloadFilesInfo;
	}

	@Override
	public void setStartTime(long start) {
		this.startTime = start;		
	}

	@Override
	public long getStartTime() {
		return this.startTime;
	}

	@Override
	public void setLastTime(long end) {
		this.lastTime = end;		
	}

	@Override
	public long getLastTime() {
		return this.lastTime;
	}

	@Override
	public void setDownloadRate(int rate) {
		this.maxDownloadRate = rate;		
	}

	@Override
	public int getDownloadRate() {
		return this.maxDownloadRate;
	}
	
	public void setTotalSize(long size) {
		this.totalSize = size;		
	}

	public long getTotalSize() {
		return this.totalSize;
	}	

	public void setPauseSize(long size) {
		this.pauseSize = size;		
	}

	public long getPauseSize() {
		return this.pauseSize;
	}	

	
}
