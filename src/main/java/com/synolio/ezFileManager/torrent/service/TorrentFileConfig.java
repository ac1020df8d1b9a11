/*
 * Stores torrent download settings and a history list in one private SharedPreferences file, and
 * tells registered listeners when they change. Every setter writes synchronously with commit and
 * then, except for the download path and share-name setters, calls onEvent, which hands a
 * CHANGE_TYPE to each listener from an async task's onPostExecute. History methods read the whole
 * list, change it in memory and write the whole list back as one JSON string. The limit settings
 * are stored as list positions, which getDownMax, getConPeer and getDownSpeed turn into values
 * through integer array resources.
 */
package com.synolio.ezFileManager.torrent.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.util.Log;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.history.TorrentHistoryConvert;

import java.util.ArrayList;

public class TorrentFileConfig implements IncTorrentFileConfig {

	/**
	 * Folder named "Download" under the external storage root; getDownloadPath returns it while no
	 * path has been saved.
	 */
	private final String DEFAULT_DOWN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download";
	/**
	 * These three defaults are list positions, not limits: with nothing saved, getConPeer returns
	 * element 3 of the peer array.
	 */
	private final int DEFAULT_DOWN_MAX = 0;
	private final int DEFAULT_DOWN_PEER = 3;
	private final int DEFAULT_DOWN_SPEED = 0;
	
	/**
	 * With nothing saved, none of the three download conditions is required.
	 */
	private final boolean DEFAULT_DOWN_WIFI = false;
	private final boolean DEFAULT_DOWN_BATTER_20 = false;
	private final boolean DEFAULT_DOWN_CHARGING = false;
	
	/**
	 * Preference file that holds every key below.
	 */
	private final String COFING_NAME = "torrent_config";
	/**
	 * Holds the entire history list as a single JSON string, not one entry per torrent.
	 */
	private final String KEY_TORRENT_FILE_INFORMATION = "torrent_file_info";
	private final String KEY_TORRENT_FILE_PATH = "torrent_file_download_path";
	

	private final String KEY_TORRENT_DOWN_MAX = "torrent_down_max";
	private final String KEY_TORRENT_DOWN_PEER = "torrent_down_peer";
	private final String KEY_TORRENT_DOWN_SPEED = "torrent_down_speed";
	
	private final String KEY_TORRENT_ONLY_WIFI = "torrent_only_wifi";
	private final String KEY_TORRENT_BATTERY_20 = "torrent_batter_20";
	private final String KEY_TORRENT_CHARGING = "torrent_charging";
	private final String KEY_TORRENT_SHARE_NAME = "torrent_share_name";
	
	private Context context;
	
	/**
	 * Plain list with no duplicate check, so a listener added twice is notified twice.
	 */
	private final ArrayList<OnTorrentFileConfigListener> changeListener = new ArrayList<OnTorrentFileConfigListener>();
	
	public TorrentFileConfig(Context context){
		this.context = context;
	}
	
	@Override
	public void addTorrentFileConfigListener(
			OnTorrentFileConfigListener listener) {
		changeListener.add(listener);
	}

	@Override
	public void removeTorrentFileConfigListener(
			OnTorrentFileConfigListener listener) {
		changeListener.remove(listener);
	}
	
	
	
	@Override
	public void onDestroy() {
		// Settings are still saved after this, but no listener hears about them.
		changeListener.clear();
	}



	/**
	 * Listeners run later in the task's onPostExecute, not inside the setter, and see whichever
	 * listeners are registered at that time.
	 */
	private void onEvent(final CHANGE_TYPE chnageType){
		AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>() {
			
			@Override
			public void stop() {
				
			}
			
			@Override
			protected void onPostExecute(Void result) {
				for(OnTorrentFileConfigListener listen : changeListener){
					listen.OnTorrentCofingChange(chnageType);
				}
			}

			@Override
			public boolean isStop() {
				return false;
			}
		};
		callback.startTask();
	};
	
	@Override
	public void addTorrentFileHistory(TorrentFileHistory info) {
		// Appends to the end without checking whether the same torrent path is already listed.
		ArrayList<TorrentFileHistory> list = getTorrentFileHistoryList();
		list.add(info);
		String result = TorrentHistoryConvert.TorrentFileHistoryToJson(list);
		Log.i("Config", "addTorrentFileHistory : "+result);
		Editor ed = getSharedPreferences().edit();
		ed.putString(KEY_TORRENT_FILE_INFORMATION, result);
		// The commit finishes before onEvent, so a listener that reads the preferences sees the
		// new list.
		ed.commit();
		onEvent(CHANGE_TYPE.ADD_TORRENT);
	}

	@Override
	public void replaceTorrentFileHistory(TorrentFileHistory info) {
		ArrayList<TorrentFileHistory> list = getTorrentFileHistoryList();
		String torrentPath = info.getTorrentFilePath();
		// cnt follows the index of the match so that the new entry keeps its place: for [a,b,c],
		// replacing b gives cnt 1, remove b, insert at 1, giving [a,b',c].
		int cnt = 0;
		boolean change = false;
		for(TorrentFileHistory item : list){
			// Paths are compared ignoring case.
			if(item.getTorrentFilePath().equalsIgnoreCase(torrentPath)){
				// Changing the list inside the for-each works only because the loop breaks right
				// after.
				list.remove(item);
				list.add(cnt,info);
				change = true;
				break;
			}else{
				cnt++;
			}
		}
		// With no matching path, nothing is written and no event fires.
		if(change){
			Editor ed = getSharedPreferences().edit();
			ed.putString(KEY_TORRENT_FILE_INFORMATION, TorrentHistoryConvert.TorrentFileHistoryToJson(list));
			ed.commit();
			onEvent(CHANGE_TYPE.REPLACE_HISTORY);
		}
	}

	@Override
	public void removeTorrentFileHistory(String torrentPath) {
		ArrayList<TorrentFileHistory> list = getTorrentFileHistoryList();
		// Only the first match is removed; the list is written back and DEL_TORRENT fires even
		// when nothing matched.
		for(TorrentFileHistory item : list){
			if(item.getTorrentFilePath().equalsIgnoreCase(torrentPath)){
				list.remove(item);
				break;
			}
		}
		Editor ed = getSharedPreferences().edit();
		ed.putString(KEY_TORRENT_FILE_INFORMATION, TorrentHistoryConvert.TorrentFileHistoryToJson(list));
		ed.commit();
		onEvent(CHANGE_TYPE.DEL_TORRENT);
	}

	@Override
	public ArrayList<TorrentFileHistory> getTorrentFileHistoryList() {
		// Null means the key was never written, which yields a new empty list.
		String result = getSharedPreferences().getString(KEY_TORRENT_FILE_INFORMATION, null);
		Log.i("Config", "getTorrentFileHistoryList : "+result);
		return (result != null) ? TorrentHistoryConvert.JsonToTorrentFileHistory(result) : new ArrayList<TorrentFileHistory>();
	}

	@Override
	public void setDownloadPath(String downPath) {
		// No onEvent here, so listeners are not told that the path changed.
		Editor ed = getSharedPreferences().edit();
		ed.putString(KEY_TORRENT_FILE_PATH, downPath);
		ed.commit();
	}
	
	@Override
	public String getDownloadPath() {
		return getSharedPreferences().getString(KEY_TORRENT_FILE_PATH, DEFAULT_DOWN_PATH);
	}

	private SharedPreferences getSharedPreferences() {
		// Fetched from the context on each call rather than cached.
		SharedPreferences sp = context.getSharedPreferences(COFING_NAME, Context.MODE_PRIVATE);
		return sp;
	}

	@Override
	public void setOnlyWifi(boolean value) {
		Editor ed = getSharedPreferences().edit();
		ed.putBoolean(KEY_TORRENT_ONLY_WIFI, value);
		ed.commit();
		onEvent(CHANGE_TYPE.ONLY_WIFI);
	}

	@Override
	public boolean isOnlyWifi() {
		return getSharedPreferences().getBoolean(KEY_TORRENT_ONLY_WIFI, DEFAULT_DOWN_WIFI);
	}

	@Override
	public void setBatteryLimit(boolean value) {
		Editor ed = getSharedPreferences().edit();
		ed.putBoolean(KEY_TORRENT_BATTERY_20, value);
		ed.commit();
		onEvent(CHANGE_TYPE.BATTERY_20);
	}

	@Override
	public boolean isBatteryLimit() {
		return getSharedPreferences().getBoolean(KEY_TORRENT_BATTERY_20, DEFAULT_DOWN_BATTER_20);
	}

	@Override
	public void setCharge(boolean value) {
		Editor ed = getSharedPreferences().edit();
		ed.putBoolean(KEY_TORRENT_CHARGING, value);
		ed.commit();
		onEvent(CHANGE_TYPE.CHARGING);
	}

	@Override
	public boolean isCharge() {
		return getSharedPreferences().getBoolean(KEY_TORRENT_CHARGING, DEFAULT_DOWN_CHARGING);
	}

	@Override
	public void setShareName(boolean value) {
		// Unlike the other boolean setters, this one calls no onEvent.
		getSharedPreferences().edit().putBoolean(KEY_TORRENT_SHARE_NAME, value).commit();
	}

	/** Whether the user agreed to send the names of opened torrent files; off until then. */
	@Override
	public boolean isShareName() {
		return getSharedPreferences().getBoolean(KEY_TORRENT_SHARE_NAME, false);
	}
	
	@Override
	public void setDownMaxPosition(int position) {
		Editor ed = getSharedPreferences().edit();
		ed.putInt(KEY_TORRENT_DOWN_MAX, position);
		ed.commit();
		onEvent(CHANGE_TYPE.DOWN_COUNT);
	}

	@Override
	public int getDownMaxPosition() {
		return getSharedPreferences().getInt(KEY_TORRENT_DOWN_MAX, DEFAULT_DOWN_MAX);
	}

	@Override
	public int getDownMax() {
		int position = getDownMaxPosition();
		// The saved position indexes this resource array, e.g. position 0 returns its first
		// element.
		int array[] = context.getResources().getIntArray(R.array.trt_down_max_array_i);
		return array[position];
	}

	@Override
	public void setConPeerPosition(int position) {
		Editor ed = getSharedPreferences().edit();
		ed.putInt(KEY_TORRENT_DOWN_PEER, position);
		ed.commit();
		onEvent(CHANGE_TYPE.DOWN_PEER);
	}

	@Override
	public int getConPeerPosition() {
		// Defaults to position 3.
		return getSharedPreferences().getInt(KEY_TORRENT_DOWN_PEER, DEFAULT_DOWN_PEER);
	}

	@Override
	public int getConPeer() {
		// Same position-to-value lookup as getDownMax, over the peer array.
		int array[] = context.getResources().getIntArray(R.array.trt_down_peer_array_i);
		int position = getConPeerPosition();
		return array[position];
	}

	@Override
	public void setDownSpeedPosition(int position) {
		Editor ed = getSharedPreferences().edit();
		ed.putInt(KEY_TORRENT_DOWN_SPEED, position);
		ed.commit();
		onEvent(CHANGE_TYPE.DOWN_SPEED);
	}

	@Override
	public int getDownSpeedPosition() {
		return getSharedPreferences().getInt(KEY_TORRENT_DOWN_SPEED, DEFAULT_DOWN_SPEED);
	}

	@Override
	public int getDownSpeed() {
		// Same lookup over the speed array; the result is passed to setMaxDownloadRate by the
		// service.
		int array[] = context.getResources().getIntArray(R.array.trt_down_speed_array_i);
		int position = getDownSpeedPosition();
		return array[position];
	}

}
