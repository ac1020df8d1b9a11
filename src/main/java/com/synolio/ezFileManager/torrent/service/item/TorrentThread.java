/*
 * Runs one torrent download on its own thread and records each phase in the item's history, saving
 * it through the service's config after each change. Disk allocation and resume come first. A peer
 * listener and a Torrent are then built from the config's speed and peer limits and ticked about
 * once a second until the download is complete. IOException messages are mapped to history errors.
 * An interruption saves progress and marks the item WAIT or PAUSE, depending on which interrupt
 * method was called. The finally block tears down the transfer and clears the item's torrent and
 * thread references.
 */
package com.synolio.ezFileManager.torrent.service.item;

import android.util.Log;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.torrent.Metafile;
import com.synolio.torrent.Torrent;
import com.synolio.torrent.disk.DiskCreateListener;
import com.synolio.torrent.disk.ResumeListener;
import com.synolio.torrent.disk.TorrentDisk;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.history.DownloadFileDetail;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.peer.IncomingPeerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TorrentThread extends Thread {
	
	private String tag = "TorrentThread";
	
	private TorrentItem item;
	/**
	 * Cleared by interrupt() and tested once after disk init, so a stop during allocation leaves
	 * before any network work starts.
	 */
	private boolean isLive;
	/**
	 * Listening port for incoming peers, passed to IncomingPeerListener.
	 */
	private final int PORT = 6881;
	/**
	 * isWait and isMax are set only by interruptWait and interruptMax; either one turns an
	 * interruption into WAIT instead of PAUSE.
	 */
	private boolean isWait;
	private boolean isMax;
	
	public TorrentThread(TorrentItem item){
		this.item = item;
		isMax = false;
		isWait = false;
		isLive = true;

	}
	public void run() {

		Torrent torrent = null;
		IncomingPeerListener incomingPeerListener = null;
		try {
			File file = new File(item.history.getTorrentFilePath());
			// The IOException thrown here has no message, so the catch below records FILENOTFOUND.
			if(!file.exists()) {
				Log.e(tag, "init file.exists() Error");
				throw new IOException();
			}
			// Saving INIT before disk work lets the interruption handler tell that no download
			// progress exists yet, so it skips saving per-file sizes.
			item.history.setState(TorrentFileHistory.State.INIT);
			item.history.setInit(TorrentFileHistory.Init.DISKCREATE);
			TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);

			// Only a true result leads to the DISKRESUME phase; on false the code logs and goes on
			// to download without resuming.
			if(item.tdisk.init(new DiskCreateListener(){
				public void onCreate(long totalSize) {
					// In the leak case the exception is thrown and caught inside this callback, so
					// it only prints; the download loop's own leak check is what ends the thread.
					if(item.tdisk.isLeakMemory()){
						try {
							throw new IOException("MemoryLeakException");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						item.onEventInit(item, 0, totalSize);
					}
				}
			}, false)){
				Log.v(tag, "init true");
				item.history.setInit(TorrentFileHistory.Init.DISKRESUME);
				TorrentService.getInstance().getTorrentFileConfig()
						.replaceTorrentFileHistory(item.history);
				item.tdisk.resume(new ResumeListener(){
					public void percent(long pos, long total) {
						Log.v(tag, pos +","+total);
						item.onEventInit(item, pos, total);
					}					
				});
			}else{
				Log.v(tag, "init false");
			}
			// interrupt() can stop disk work without an InterruptedException being thrown, so
			// isLive is tested to send that stop into the pause handling.
			if(!isLive) throw new InterruptedException();
			
			item.history.setState(TorrentFileHistory.State.DOWNLOADING);
			TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);

			incomingPeerListener = new IncomingPeerListener(PORT);
			incomingPeerListener.start();

			torrent = new Torrent((Metafile)item.metaFile, (TorrentDisk)item.tdisk, incomingPeerListener,
					TorrentService.getInstance().getTorrentFileConfig().getDownSpeed());
			torrent.setMaxPeers(TorrentService.getInstance().getTorrentFileConfig().getConPeer());
		
			// Copies each file's checked flag from history into the Torrent, by file name, before
			// the download starts.
			for (DownloadFileDetail m : item.history.getDownloadFileInfo()) {
				
				torrent.setCheck(m.fileName, m.isCheck);
			}
			
			torrent.startDownload();
			
			// Published only after startDownload, so a non-null item.torrent always refers to a
			// started transfer.
			item.torrent = torrent;
			
			while(!torrent.isCompleted()) {
				// The leak and missing-file checks run before each tick and end the thread through
				// the IOException handler.
				if(item.tdisk.isLeakMemory()) {
					throw new IOException("MemoryLeakException");
				}
				
				if(!torrent.isExistedDownloadFile()) throw new IOException("DownFileNotFoundException");
				
				final long pre = System.currentTimeMillis();
				torrent.tick();
				
				System.out.printf(" Got %s peers, completed %d bytes\n",
						torrent.getPeersManager().getActivePeersNumber(),
						torrent.getTorrentDisk().getCompleted());

				item.onEventDownload(item);
				
				// Pads each pass to one second: a tick of 300 ms is followed by a 700 ms sleep,
				// and one of 1200 ms by no sleep. The sleep is where an interrupt usually surfaces
				// as InterruptedException.
				final long  after = System.currentTimeMillis();
				// 데이터 가져오는 속도가 초보다 작으면, 1초로 맞춤
				if((after-pre)<1000){
					Thread.sleep(1000 - (after-pre));
				}else{
					Thread.sleep(0);
				}
					
			}

			// A per-file size is stored only for files at 100 percent; partial files update
			// progress and keep their previous pauseSize.
			item.history.setState(TorrentFileHistory.State.COMPLETED);
			
			ArrayList<DownloadFileDetail> files = item.history.getDownloadFileInfo();
			for(int i=0; i<files.size(); i++){
				int downloadPer = torrent.getFileProgress(files.get(i).fileName);
				files.get(i).progress = downloadPer;
				if(downloadPer >= 100){
					files.get(i).pauseSize = torrent.getFileDownloaded(files.get(i).fileName);
				}
				
			}
			item.history.setDownloadFileInfo(files);
			
			item.history.setProgress(item.torrent.getProgress());
			item.history.setPauseSize(item.torrent.getCompleted());
			item.history.setLastTime(System.currentTimeMillis());
			TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);

			item.onEventComplete(item);
			
			// Collects the paths under each checked file through SDMemory and hands them to the
			// media scan.
			ArrayList<String> filePathList = new ArrayList<String>();
			for(TorrentFileInformation m : item.metaFile.getFileList()){
				if(m.isDownloadCheck()){
					SDMemory.allFilePathList(filePathList, m.getFile());
				}
			}
			ServiceManager.getInstance().addMediaScan(filePathList);

		} catch(IOException e) {
			e.printStackTrace();
			Log.e(tag, "TorrentThread IOException ~");
			
			// MemoryLeakException, or any message containing ENOSPC, gives MEMORYLEAK.
			// DownFileNotFoundException gives DOWNLOADFILENOTFOUND. A null message, as from the
			// missing torrent file, gives FILENOTFOUND. Any other message leaves the error field
			// unchanged, and every case ends in the ERROR state.
			if(e.getMessage() != null){
				if(e.getMessage().equalsIgnoreCase("MemoryLeakException") || e.getMessage().contains("ENOSPC")){
					item.history.setError(TorrentFileHistory.Error.MEMORYLEAK);
				}else if(e.getMessage().equalsIgnoreCase("DownFileNotFoundException")){
					item.history.setError(TorrentFileHistory.Error.DOWNLOADFILENOTFOUND);
				}
				
			}else{
				item.history.setError(TorrentFileHistory.Error.FILENOTFOUND);
			}
				item.history.setState(TorrentFileHistory.State.ERROR);
			
			TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);
			item.onEventStop(item);

		} catch(InterruptedException e) {
			
			Log.e(tag, "TorrentThread InterruptedException ~");
			
			// Progress is saved only once the download phase was reached; an interrupt during INIT
			// has no Torrent to read from.
			if(item.history.getState() != TorrentFileHistory.State.INIT){
				if(torrent != null) {
					
					// Files are matched by index, so tdisk's file list and the history's download
					// file list must have the same order and length.
					ArrayList<TorrentFileInformation> list = item.tdisk.getTorrentFileInfo();
					for(int i=0; i<list.size(); i++){
						
						int downloadPer = torrent.getFileProgress(list.get(i).getFileName());
						long downSize = 0;
						// The downloaded size is queried only when progress is above zero;
						// otherwise zero is stored.
						if(downloadPer > 0) downSize = torrent.getFileDownloaded(list.get(i).getFileName());
						
						item.history.getDownloadFileInfo().get(i).progress = downloadPer;
						item.history.getDownloadFileInfo().get(i).pauseSize = downSize;
					}
					item.history.setProgress(item.torrent.getProgress());
					item.history.setTotalSize(item.torrent.getTotalSize());
					item.history.setPauseSize(item.torrent.getCompleted());
					
				}
			}
			
			if(isWait || isMax){
				item.history.setState(TorrentFileHistory.State.WAIT);
				item.onEventWait(item);
				
			}else{
				item.history.setState(TorrentFileHistory.State.PAUSE);
				item.onEventStop(item);
			}
			// The service may already be gone when the thread is stopped during shutdown, so a
			// failed save is logged and ignored.
			try{
				TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);
			}catch(Exception e1){
				Log.e(tag, "====== 토렌트 서비스가 먼저 종료됨 세이브가 필요없음...");
			}
		} finally {
			// Runs on every exit path: it stops the transfer and the peer listener, then clears
			// item.torrent and item.thread so the item shows no live download.
			if(torrent != null) {
				torrent.stopDownload();
				torrent.interrupt();
			}
			if(incomingPeerListener != null) incomingPeerListener.interrupt();
			item.torrent = null;

			item.thread = null;
		}
	}
	
	/**
	 * isLive is cleared and disk init is stopped before the thread interrupt. A thread still in
	 * init or resume therefore leaves at the isLive check, while one in the loop gets
	 * InterruptedException from sleep.
	 */
	public void interrupt() {
		isLive = false;
		if(item.tdisk != null) item.tdisk.initStop();
		super.interrupt();
	}
	
	/**
	 * The flag is set before interrupting so that the handler in run sees it and records WAIT.
	 */
	public void interruptMax() {
		isMax = true;
		interrupt();
	}
	
	public void interruptWait() {
		isWait = true;
		interrupt();
	}
	
	public synchronized void start() {
		Log.i(tag, "스레드 스타트 ");
		
		super.start();
	}
}
