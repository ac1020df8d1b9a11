/*
 * Follows one file request: the start with file count and total bytes, per-file and byte progress,
 * then end, cancel or error, plus a response directory name.
 */
package com.synolio.comm.ServiceManager.listeners;

public interface RequestListener {

	public void onStart(int requestFileCount, long requestFileSize);

	public void onProgress(int currentFile, int totalFiles, String fileName, int unit, float unitPercent, int elapseMsSec, int remainSec, long currentByte, long totalByte);

	public void onEnd(boolean isSuccess);

	public void onCancel(boolean isSuccess);

	public void onError();

	public void onResponseInfo(String directoryName);

}
