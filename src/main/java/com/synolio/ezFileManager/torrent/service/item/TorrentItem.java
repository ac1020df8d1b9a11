/*
 * Holds one torrent's history, metafile, disk, running thread and live Torrent, and relays
 * TorrentThread's events to a single OnTorrentItemListener. Each onEvent method wraps the listener
 * call in an empty AbsAsyncTask, so the call is made from the task's onPostExecute rather than
 * straight from the download thread. The stop and wait events add a further 50 ms delay through a
 * Handler. Any exception from the listener is caught and ignored.
 */
package com.synolio.ezFileManager.torrent.service.item;

import android.os.Handler;

import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentItemListener;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.interfaces.IncMetafile;
import com.synolio.torrent.interfaces.IncTorrent;
import com.synolio.torrent.interfaces.IncTorrentDisk;

public class TorrentItem {

	private String tag = "TorrentItem";
	
	public TorrentFileHistory history;
	public IncMetafile metaFile;
	
	public boolean cbCheck;
	
	public OnTorrentItemListener listener;
	
	
	/**
	 * TorrentThread sets this to null when its run method ends, as it does with torrent.
	 */
	public TorrentThread thread;
	public IncTorrentDisk tdisk;
	/**
	 * Assigned by TorrentThread only after startDownload, and set back to null when the thread
	 * ends, so null means no transfer is running.
	 */
	public IncTorrent torrent;

	/**
	 * Sent on each roughly one-second pass of the download loop. This method has no null test on
	 * listener; with no listener, the call throws into the empty catch.
	 */
	public void onEventDownload(final TorrentItem item) {
		AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>(){
			@Override
			protected void onPostExecute(Void result) {
				try{
					listener.onTorrentDownload(TorrentItem.this);
				}catch(Exception e){}
			}
			@Override
			public boolean isStop() {
				return false;
			}
			@Override
			public void stop() {
			}
		};
		callback.startTask();
		
	}
	public void onEventComplete(final TorrentItem item) {
		if(listener != null){
			AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>(){
				@Override
				protected void onPostExecute(Void result) {
					try{
						listener.onTorrentComplete(TorrentItem.this);
					}catch(Exception e){}
				}
				@Override
				public boolean isStop() {
					return false;
				}
				@Override
				public void stop() {
				}
			};
			callback.startTask();
		}
	}
	/**
	 * Forwards disk-creation progress (0 over the total size) and resume progress (position over
	 * total) from TorrentThread.
	 */
	public void onEventInit(final TorrentItem item, final long completed, final long resumed) {
		if(listener != null){
			
			AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>(){
				@Override
				protected void onPostExecute(Void result) {
					try{
						listener.onTorrentInit(item, completed, resumed);
					}catch(Exception e){}
				}
				@Override
				public boolean isStop() {
					return false;
				}
				@Override
				public void stop() {
				}
			};
			callback.startTask();
		}
	}
	public void onEventStop(final TorrentItem item) {
		if(listener != null){
			
			
			AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>(){

				@Override
				protected void onPostExecute(Void result) {
					
					// new Handler() binds to the looper of the thread running onPostExecute, so
					// the stop callback is delivered there 50 ms later.
					Handler handler =new Handler();
					handler.postDelayed(new Runnable(){
						public void run() {
							try{
								listener.onTorrentStop(item);
							}catch(Exception e){}
						}
					}, 50);
					
				}

				@Override
				public boolean isStop() {
					return false;
				}

				@Override
				public void stop() {
					
				}
				
			};
			callback.startTask();
			
			
			
		}
		
		
		
	}

	/**
	 * Mirrors onEventStop but reports the WAIT outcome that TorrentThread records after
	 * interruptWait or interruptMax.
	 */
	public void onEventWait(final TorrentItem item) {

		if(listener != null){
			
			AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>(){

				@Override
				protected void onPostExecute(Void result) {
					
					Handler handler =new Handler();
					handler.postDelayed(new Runnable(){
						public void run() {
							try{
								listener.onTorrentWait(item);
							}catch(Exception e){}
						}
					}, 50);
					
				}

				@Override
				public boolean isStop() {
					return false;
				}

				@Override
				public void stop() {
					
				}
				
			};
			callback.startTask();
		}
	}	
}
