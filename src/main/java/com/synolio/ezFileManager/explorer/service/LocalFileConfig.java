/*
 * Stores the explorer's local settings in a private SharedPreferences file: grid view and sort
 * types as enum ordinals, favorite and history paths as JSON array strings, and a first-start
 * flag. Every write commits synchronously before it starts a FileConfigCallBack over the
 * registered listeners with the kind of change, so notification begins only after the value is
 * saved. Reads go to preferences on each call, so apart from the Context and listener list nothing
 * is cached here.
 */
package com.synolio.ezFileManager.explorer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.synolio.ezFileManager.explorer.service.asynct_task.FileConfigCallBack;
import com.synolio.ezFileManager.explorer.service.interfaces.InfLocalFileConfig;
import com.synolio.ezFileManager.explorer.service.interfaces.OnLocalFileConfigListener;
import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;
import com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalFileConfig implements InfLocalFileConfig {

	private String tag = LocalFileConfig.class.getSimpleName();
	
	private final String COFING_NAME = "file_config";
	private final String KEY_FAVOR_PATH = "favor_path";
	private final String KEY_HISTORY_PATH = "history_path";
	private final String KEY_LOCAL_FILE_VIEW_TYPE = "grid_view_type";
	private final String KEY_LOCAL_FILE_SORT_TYPE = "grid_sort_type";
	private final String KEY_APP_FIRST_START = "app_started";
	
	private Context context;
	/**
	 * Per-instance listener list, unlike the static lists in FileService; duplicates are rejected
	 * on add.
	 */
	private final ArrayList<OnLocalFileConfigListener> changeListener;

	/**
	 * FileService creates this in onCreate, passing itself as the Context.
	 */
	protected LocalFileConfig(Context context) {
		this.context = context;
		changeListener = new ArrayList<OnLocalFileConfigListener>();
	}

	@Override
	public void addLocalFileConfigListener(OnLocalFileConfigListener listener) {
		if(changeListener.contains(listener) == false) {
			changeListener.add(listener);
		}
	}

	@Override
	public void removeLocalFileConfigListener(OnLocalFileConfigListener listener) {
		if(changeListener.contains(listener) == true) {
			changeListener.remove(listener);
		}
	}

	private void onEvent(OnLocalFileConfigListener.CHANGE_TYPE chnageType) {
		FileConfigCallBack callBack = new FileConfigCallBack(changeListener, chnageType);
		callBack.startTask();
	}

	@Override
	public GRID_VIEW_TYPE getGridViewType() {
		// The value is stored as an ordinal by putGridViewType and mapped back through parseInt; 4
		// is used when nothing has been saved yet.
		return GRID_VIEW_TYPE.parseInt(getSharedPreferences().getInt(KEY_LOCAL_FILE_VIEW_TYPE, 4));
	}

	@Override
	public GRID_SORT_TYPE getGridSortType() {
		return GRID_SORT_TYPE.parseInt(getSharedPreferences().getInt(KEY_LOCAL_FILE_SORT_TYPE, 4));
	}

	public void putGridViewType(GRID_VIEW_TYPE type) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Writing ordinal() ties saved values to enum declaration order, so reordering the
		// constants changes what existing settings read back as.
		editor.putInt(KEY_LOCAL_FILE_VIEW_TYPE, type.ordinal());
		editor.commit();
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_GRID_VIEW);
	}

	public void putGridSortType(GRID_SORT_TYPE type) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(KEY_LOCAL_FILE_SORT_TYPE, type.ordinal());
		editor.commit();
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_SORT_VIEW);
	}

	@Override
	public ArrayList<String> getLocalFavorList() {
		return getStringArrayPref(KEY_FAVOR_PATH);
	}

	@Override
	public ArrayList<String> getLocalHistoryList() {
		return getStringArrayPref(KEY_HISTORY_PATH);
	}

	/**
	 * New paths go to the end, keeping insertion order, and an existing path stays in place. The
	 * list is still rewritten and listeners notified either way.
	 */
	public void putLocalFavor(String path) {
		Log.i(tag,"putLocalFavor1 "+path);
		ArrayList<String> tmpList = getLocalFavorList();
		if(tmpList.contains(path) == false) {
			tmpList.add(path);
			Log.i(tag,"putLocalFavor2 "+path);
		}
		setStringArrayPref(KEY_FAVOR_PATH, tmpList);
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_SELECT_FAVOR);
	}

	public void removeLocalFavor(String path) {
		Log.v(tag, "removeFavor1 : "+path);
		ArrayList<String> tmpList = getLocalFavorList();
		if(tmpList.contains(path) == true) {
			tmpList.remove(path);
			Log.v(tag, "removeFavor2 : "+path);
		}
		setStringArrayPref(KEY_FAVOR_PATH, tmpList);
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_SELECT_FAVOR);
	}

	/**
	 * Reads and parses the whole stored list on each call.
	 */
	public boolean isLocalFavor(String path) {
		ArrayList<String> tmpList = getLocalFavorList();
		Log.v(tag,"isFavor "+path+", "+tmpList.contains(path));
		return tmpList.contains(path);
	}

	/**
	 * Follows the favorites pattern, but uses the history key and the FILE_SELECT_HISTORY change
	 * type.
	 */
	public void putLocalHistory(String path) {
		Log.i(tag,"putLocalFavor1 "+path);
		ArrayList<String> tmpList = getLocalHistoryList();
		if(tmpList.contains(path) == false) {
			tmpList.add(path);
			Log.i(tag,"putLocalFavor2 "+path);
		}
		setStringArrayPref(KEY_HISTORY_PATH, tmpList);
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_SELECT_HISTORY);
	}

	public void removeLocalHistory(String path) {
		Log.v(tag, "removeFavor1 : "+path);
		ArrayList<String> tmpList = getLocalHistoryList();
		if(tmpList.contains(path) == true) {
			tmpList.remove(path);
			Log.v(tag, "removeFavor2 : "+path);
		}
		setStringArrayPref(KEY_HISTORY_PATH, tmpList);
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_SELECT_HISTORY);
	}

	/**
	 * Saving an empty list removes the stored key, so later reads return an empty list.
	 */
	public void removeAllLocalHistory() {
		Log.v(tag, "removeAllLocalHistory");
		ArrayList<String> tmpList = new ArrayList<String>();
		setStringArrayPref(KEY_HISTORY_PATH, tmpList);
		onEvent(OnLocalFileConfigListener.CHANGE_TYPE.FILE_SELECT_HISTORY);
	}

	public boolean isLocalHistory(String path) {
		ArrayList<String> tmpList = getLocalHistoryList();
		Log.v(tag,"isFavor "+path+", "+tmpList.contains(path));
		return tmpList.contains(path);
	}

	private SharedPreferences getSharedPreferences() {
		return this.context.getSharedPreferences(COFING_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * An empty list is written as a null string, which SharedPreferences treats as removing the
	 * key. Two paths, for example, are saved as one string like ["a","b"].
	 */
	private void setStringArrayPref(String key, ArrayList<String> values) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < values.size(); i++)
			jsonArray.put(values.get(i));
		if (!values.isEmpty()) {
			editor.putString(key, jsonArray.toString());
		}
		else {
			editor.putString(key, null);
		}
		editor.commit();
	}

	private ArrayList<String> getStringArrayPref(String key) {
		// A missing key yields null here, and the method returns an empty list.
		String json = getSharedPreferences().getString(key, null);
		ArrayList<String> urls = new ArrayList<String>();
		try {
			if (json != null) {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					String url = jsonArray.optString(i);
					urls.add(url);
				}
				return urls;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urls;
	}

	/**
	 * Reading also clears the flag: the first call returns true (the default when unset) and saves
	 * false, so every later call returns false.
	 */
	public boolean isAppFirstStart() {
		boolean result = getSharedPreferences().getBoolean(KEY_APP_FIRST_START, true);
		if(result) {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean(KEY_APP_FIRST_START, false);
			editor.commit();
		}
		return result;
	}
}
