package com.synolio.comm.ServiceManager.listeners;

import java.io.File;
import java.util.ArrayList;

/**
 * Callbacks for the receiving side of a file transfer.
 */
public interface ClientFileShareListener {

	/**
	 * Receive file request file information
	 * 
	 * @param requestFile
	 */
	void onReceiveFile(ArrayList<File> requestFile);

	/**
	 * Start file reception
	 * 
	 * @param fileName
	 */
	void onStart(String fileName);

	/**
	 * Receive progress
	 * 
	 * @param currentFile
	 * @param totalFiles
	 * @param fileName
	 * @param unit
	 * @param unitPercent
	 * @param elapseMsSec
	 * @param remainSec
	 * @param currentByte
	 * @param totalByte
	 */
	void onProgress(int currentFile, int totalFiles, String fileName, int unit, float unitPercent, int elapseMsSec, int remainSec, long currentByte, long totalByte);

	/**
	 * Receive completion
	 * 
	 * @param isSuccess
	 */
	void onEnd(boolean isSuccess);

	/**
	 * Stop Receive
	 */
	void onCancel(boolean isSuccess);

	/**
	 * An exception occurred while receiving
	 */
	void onError();
}
