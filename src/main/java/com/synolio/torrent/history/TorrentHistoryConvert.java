/*
 * Converts a list of TorrentFileHistory to a JSON array string and back. Each record becomes one
 * object with a nested "files" array of DownloadFileDetail entries, and both methods use the same
 * keys.
 */
package com.synolio.torrent.history;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentHistoryConvert {
    public static String TorrentFileHistoryToJson(ArrayList<TorrentFileHistory> historyList){
    	JSONArray arr = new JSONArray();
    	for(int i=0;i<historyList.size();i++){
    		JSONObject obj = new JSONObject();
			try {
				obj.put("path", historyList.get(i).getTorrentFilePath());
                obj.put("downPath",historyList.get(i).getDownloadPath());
	    		obj.put("rate",historyList.get(i).getDownloadRate());
	    		obj.put("progress",historyList.get(i).getProgress());
	    		obj.put("totalSize",historyList.get(i).getTotalSize());
	    		obj.put("pauseSize",historyList.get(i).getPauseSize());
	    		// getState, getError and getInit must return non-null values. A
	    		// NullPointerException here is not a JSONException, so it escapes the catch and
	    		// aborts the whole conversion.
	    		obj.put("state", historyList.get(i).getState().toString());
                obj.put("error",historyList.get(i).getError().toString());
                obj.put("init",historyList.get(i).getInit().toString());
                obj.put("startTime",historyList.get(i).getStartTime());
                // lastTime is written under "endTime", which JsonToTorrentFileHistory reads back
                // into setLastTime.
                obj.put("endTime", historyList.get(i).getLastTime());

	    		ArrayList<DownloadFileDetail> files = historyList.get(i).getDownloadFileInfo();
                JSONArray jarr = new JSONArray();
	    		for(int j=0;j<files.size();j++){
                    JSONObject jobj = new JSONObject();
                    jobj.put("name",files.get(j).fileName);
                    jobj.put("progress",files.get(j).progress);
                    // The detail's pauseSize goes under "progSize", which JsonToTorrentFileHistory
                    // reads back into the same field.
                    jobj.put("progSize",files.get(j).pauseSize);
                    jobj.put("check",files.get(j).isCheck);
                    jarr.put(jobj);
                }
	    		obj.put("files", jarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}	    	
	    	arr.put(obj);
    	}
    	
    	return arr.toString();
    }
    
    public static ArrayList<TorrentFileHistory> JsonToTorrentFileHistory(String history){
        ArrayList<TorrentFileHistory> list = new ArrayList<TorrentFileHistory>();
        
        try {
            // Text that is not a JSON array throws here and yields an empty list.
            JSONArray arr = new JSONArray(history);
            for(int i=0;i<arr.length();i++){
                JSONObject obj = arr.getJSONObject(i);
                TorrentFileHistory torrent = new TorrentFileHistory();
                torrent.setTorrentFilePath(obj.getString("path"));
                torrent.setDownloadPath(obj.getString("downPath"));
                torrent.setDownloadRate(obj.getInt("rate"));
                torrent.setProgress(obj.getInt("progress"));
                torrent.setTotalSize(obj.getLong("totalSize"));
                torrent.setPauseSize(obj.getLong("pauseSize"));
                // valueOf throws IllegalArgumentException for an unknown name, which is not caught
                // here and propagates to the caller.
                torrent.setState(TorrentFileHistory.State.valueOf(obj.getString("state")));

                torrent.setError(TorrentFileHistory.Error.valueOf(obj.getString("error")));
                torrent.setInit(TorrentFileHistory.Init.valueOf(obj.getString("init")));
                torrent.setStartTime(obj.getLong("startTime"));
                torrent.setLastTime(obj.getLong("endTime"));
                
                JSONArray jarr = obj.getJSONArray("files");
                ArrayList<DownloadFileDetail> files = new ArrayList<DownloadFileDetail>();
                for(int j=0;j<jarr.length();j++){
                    JSONObject jobj = jarr.getJSONObject(j);
                    DownloadFileDetail detail = new DownloadFileDetail();
                    detail.fileName = jobj.getString("name");
                    detail.progress = jobj.getInt("progress");
                    detail.pauseSize = jobj.getLong("progSize");
                    detail.isCheck = jobj.getBoolean("check");
                    files.add(detail);
                }
                torrent.setDownloadFileInfo(files);
                
                list.add(torrent);
            }
            
            return list;
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return list;
    }
}
