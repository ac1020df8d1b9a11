/*
 * Coordinates the app's background work: it starts FileService and TorrentService, then waits for
 * each to call back through the listener interfaces. Once both have reported, it tells every
 * registered OnServiceManagerListenr through onStartService. It also registers broadcast receivers
 * and forwards their events to the same static listener list. The mount receiver starts when the
 * file service is up. The network and battery receivers follow the torrent history and settings.
 * getInstance exposes the running instance from onCreate until onDestroy. Media-store add and
 * remove and an HTTP version check run on their own threads.
 */
package com.synolio.ezFileManager;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileServiceListener;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.receiver.BatteryMonitor;
import com.synolio.ezFileManager.receiver.BatteryMonitor.BATTERY_STATE;
import com.synolio.ezFileManager.receiver.BatteryMonitor.OnBetterMonitorListener;
import com.synolio.ezFileManager.receiver.MountMonitor;
import com.synolio.ezFileManager.receiver.MountMonitor.MOUNT_STATE;
import com.synolio.ezFileManager.receiver.MountMonitor.OnMountMonitorChnagerListener;
import com.synolio.ezFileManager.receiver.NetworkMonitor;
import com.synolio.ezFileManager.receiver.NetworkMonitor.NET_STATE;
import com.synolio.ezFileManager.receiver.NetworkMonitor.OnChangeNetworkStatusListener;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig.CHANGE_TYPE;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig.OnTorrentFileConfigListener;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentService.STATE_TYPE;
import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentServiceListener;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.history.TorrentFileHistory.State;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file, torrent and torrent-config listener callbacks below drive which child services get
 * started and which receivers are registered.
 */
public class ServiceManager extends Service implements IncServiceManager, OnFileServiceListener, OnTorrentServiceListener, OnTorrentFileConfigListener {
	
	private String tag = ServiceManager.class.getSimpleName();
	
	/**
	 * Each receiver field is null while it is not registered; the register methods replace any
	 * existing instance, and the unRegister methods null the field.
	 */
	private MountMonitor mount;
	private NetworkMonitor mobile;
	private BatteryMonitor battery;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
	 * is not running.
	 */
	private static IncServiceManager manager;
	/**
	 * Static, so listeners survive across instances until onDestroy clears the list; every
	 * receiver callback and the start callback iterate it.
	 */
	private static ArrayList<OnServiceManagerListenr> managerList = new ArrayList<OnServiceManagerListenr>();
	
	/**
	 * Only one update listener is kept; checkVersionUpdated does nothing while it is null.
	 */
	private static OnUpdateListener updateListener = null;
	
	private float localVer = 0;
	/**
	 * Holds the highest version seen so far; it is never reset, so later checks compare against
	 * the maximum from earlier ones too.
	 */
	private float serverVer = 0;
	/**
	 * Becomes true once an update has been reported, after which checkVersionUpdated returns
	 * immediately.
	 */
	private boolean isUpdated = false;
	
	public interface OnServiceManagerListenr {
		public void onStartService();
		public void onNetworkChange(NET_STATE state, boolean isWiFi);
		public void onMountChange(MOUNT_STATE state);
		public void onBetterMonitorListener(BATTERY_STATE state, String msg, int value);
	}
	/**
	 * 리스너 추가
	 * @param listener
	 */
	public static void addOnServiceManagerListenr(OnServiceManagerListenr listener) {
		// contains uses equals, so adding the same listener twice stores it once.
		if(!managerList.contains(listener)){
			managerList.add(listener);
		}
	}
	/**
	 * 삭제
	 * @param listenr
	 */
	public static void removeOnServiceManagerListenr(OnServiceManagerListenr listenr) {
		managerList.remove(listenr);
	}
	
	/**
	 * UpdateListener
	 *
	 */
	public interface OnUpdateListener{
		public void onUpdate(boolean isUpdate);
	}
	/**
	 * Replaces any previous listener; passing null disables version checks.
	 */
	public static void setUpdateListener(OnUpdateListener listener) {
		updateListener = listener;
	}
	
	@Override
	public void onCreate() {
		Log.d(tag, "onCreate()");
		super.onCreate();
		manager = this;
		// Both flags start false so serviceStart launches each child service until its own start
		// callback sets the flag.
		isTorrentServiceLive = false;
		isFileServiceLive = false;
		// Registration must happen before serviceStart runs, or the child services' start
		// callbacks would be missed and the flags would never turn true.
		FileService.addServiceListener(this);
		TorrentService.addOnTorrentServiceListener(this);
		mHandler = new Handler();
	}
	public static IncServiceManager getInstance() {
		return manager;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand()");
		// Runs on every start command; child services already marked live are not started again.
		serviceStart();
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY means the system does not recreate this service after killing it unless
		// it is started again.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy()");
		super.onDestroy();
		// Receivers are unregistered before the child services are stopped.
		this.unRegisterBatteryReceiver();
		this.unRegisterMobileReceiver();
		this.unRegisterMountReceiver();
		com.synolio.ezFileManager.explorer.service.FileService.getInstance().stopService();
		com.synolio.ezFileManager.torrent.service.TorrentService.getInstance().stopService();
		// Sends the stop action as a broadcast so that any receiver for it can shut down its FTP
		// server.
		sendBroadcast(new Intent("com.synolio.ftpserver.ACTION_STOP_FTPSERVER"));
		// Clearing the static list drops every listener, so clients must add themselves again
		// after a restart.
		managerList.clear();
		manager = null;
		isFileServiceLive = false;
		isTorrentServiceLive = false;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public boolean isWifi() {
		ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null on devices without that network type, hence the null check.
		return wifi != null && wifi.isConnected();
	}
	@Override
	public boolean isNetwork() {
		ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only mobile and Wi-Fi are considered; any other connected network type yields false.
		return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());
	}
	
	private boolean isFileServiceLive;
	@Override
	public void onFileServiceStart() {
		// The mount receiver is registered only once the file service reports it has started;
		// calling serviceStart again fires onStartService if the torrent service is already live.
		isFileServiceLive = true;
		registerMountReceiver();
		serviceStart();
	}
	@Override
	public void onFileEventType(FILE_EVENT_TYPE type) {}
	
	private boolean isTorrentServiceLive;
	@Override
	public void onTorrentServiceStart() {
		isTorrentServiceLive = true;
		// Subscribing to the torrent config makes later history and battery-setting changes arrive
		// in OnTorrentCofingChange.
		TorrentService.getInstance().getTorrentFileConfig().addTorrentFileConfigListener(this);
		// Sets the network and battery receivers to match the history as it stands at startup.
		checkCountTorrentListWithReceiver();
		serviceStart();
	}
	@Override
	public void onTorrentStateType(STATE_TYPE stateType) {}
	
	@Override
	public void stopManager() {
		// stopSelf leads to onDestroy, which tears down receivers and child services.
		this.stopSelf();
	}
	
	private Handler mHandler;
	@Override
	public void OnTorrentCofingChange(CHANGE_TYPE type) {
		// History changes re-check the whole list. The CHARGING and BATTERY_20 changes only toggle
		// the battery receiver.
		switch (type) {
		case REPLACE_HISTORY:
		case ADD_TORRENT:
		case DEL_TORRENT:
			//배터리와 네트워크 관리를 위해 토렌트 다운로드중에는 관리함.
			checkCountTorrentListWithReceiver();
			break;
		case CHARGING:
		case BATTERY_20:
			// This branch does not consult the history list. With either the battery-limit or the
			// charge option on, the receiver is registered, even if no torrent is active.
			boolean isCanBettery = false;
			if( TorrentService.getInstance().getTorrentFileConfig().isBatteryLimit() ||
				TorrentService.getInstance().getTorrentFileConfig().isCharge() ){
				isCanBettery = true;
			}
			if(isCanBettery){
				registerBatteryReceiver();
			}else{
				unRegisterBatteryReceiver();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Registers the network receiver only while some torrent is in DOWNLOADING, INIT or WAIT. It
	 * adds the battery receiver when a battery option is set, and otherwise unregisters both.
	 */
	private void checkCountTorrentListWithReceiver() {
		ArrayList<TorrentFileHistory> list = TorrentService.getInstance().getTorrentFileConfig().getTorrentFileHistoryList();
		boolean isRegister = false;
		for (TorrentFileHistory item : list) {
			State state = item.getState();
			// For example, a history whose only item is WAIT registers the receivers. An empty
			// list, or one with none of these three states, unregisters both.
			if(state == State.DOWNLOADING || state == State.INIT || state == State.WAIT){
				isRegister = true;
				break;
			}
		}
		if(isRegister){
			registerMobileReceiver();
			Log.d(tag, "checkCountTorrentListWithReceiver "+isRegister);
			boolean isCanBettery = false;
			if( TorrentService.getInstance().getTorrentFileConfig().isBatteryLimit() ||
				TorrentService.getInstance().getTorrentFileConfig().isCharge() ){
				isCanBettery = true;
			}
			if(isCanBettery){
				registerBatteryReceiver();
			}else{
				unRegisterBatteryReceiver();
			}
		}else{
			Log.d(tag, "checkCountTorrentListWithReceiver "+isRegister);
			unRegisterBatteryReceiver();
			unRegisterMobileReceiver();
		}
	}
	
	private void registerMobileReceiver(){
		// Dropping the old receiver first keeps exactly one network receiver registered, so
		// listeners never get duplicate events.
		if(mobile != null){
			this.unRegisterMobileReceiver();
		}
		
		mobile = new NetworkMonitor(this);
		mobile.setOnChangeNetworkStatusListener(new OnChangeNetworkStatusListener() {
			@Override
			public void OnChanged(NET_STATE state, boolean isWiFi) {
				Log.i("net", ">>>>_ NET_STATE _>>>> "+state);
				for (OnServiceManagerListenr listenr : managerList) {
					listenr.onNetworkChange(state, isWiFi);
				}
			}
		});
		
		IntentFilter monitorFilter = new IntentFilter();
		monitorFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		monitorFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Listening to both the connectivity and the Wi-Fi state actions means the monitor sees
		// changes from either source.
		registerReceiver(mobile, monitorFilter);
	}
	private void registerBatteryReceiver(){
		if(battery != null){
			this.unRegisterBatteryReceiver();
		}
		
        battery = new BatteryMonitor();
        IntentFilter filterBattery = new IntentFilter();
        filterBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
        filterBattery.addAction(Intent.ACTION_BATTERY_LOW);
        filterBattery.addAction(Intent.ACTION_BATTERY_OKAY);
        filterBattery.addAction(Intent.ACTION_POWER_CONNECTED);
        filterBattery.addAction(Intent.ACTION_POWER_DISCONNECTED);
        battery.setOnBetterMonitorListener(new OnBetterMonitorListener() {
			@Override
			public void onBetterMonitorListener(BATTERY_STATE state, String msg, int value) {
				Log.i("net", ">>>>_ BATTERY_STATE _>>>> "+state+", "+msg+", "+value);				
				for (OnServiceManagerListenr listenr : managerList) {
					listenr.onBetterMonitorListener(state, msg, value);
				}
			}
		});
        registerReceiver(battery, filterBattery);
	}
	private void registerMountReceiver(){
		if(mount != null){
			this.unRegisterMountReceiver();
		}

		mount = new MountMonitor();
		IntentFilter mountFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mountFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		mountFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI as data, and a filter with no data scheme would not
		// match them.
		mountFilter.addDataScheme("file");
		mount.setOnMountMonitorChnagerListener(new OnMountMonitorChnagerListener() {
			@Override
			public void onMountChange(MOUNT_STATE state) {
				Log.i("net", ">>>>_ MOUNT_STATE _>>>> "+state);
				for (OnServiceManagerListenr listenr : managerList) {
					listenr.onMountChange(state);
				}
			}
		});
		registerReceiver(mount, mountFilter);
	}
	
	private void unRegisterMobileReceiver(){
		// The null check makes unregistering safe to repeat, and the field is nulled either way.
		if(mobile != null){
			unregisterReceiver(mobile);
		}
		mobile = null;
	}
	private void unRegisterBatteryReceiver(){
		if(battery != null){
			unregisterReceiver(battery);
		}
		battery = null;
	}
	private void unRegisterMountReceiver(){
		if(mount != null){
			unregisterReceiver(mount);
		}
		mount = null;
	}
	
	/**
	 * 서비스 시작
	 */
	private synchronized void serviceStart(){
		// Synchronized so that concurrent calls from onStartCommand and the two start callbacks
		// read and act on the live flags one at a time.
		Log.d(tag, "serviceStart() "+isFileServiceLive+", "+isTorrentServiceLive);
		if(!isFileServiceLive){
			Log.d(tag, "start File Service");
			Intent fileIntent = new Intent(this, FileService.class);
			startService(fileIntent);
		}
		if(!isTorrentServiceLive){
			Log.d(tag, "start Torrent Service");
			Intent torrentIntent = new Intent(this, TorrentService.class);
			startService(torrentIntent);
		}
		
		// onStartService is sent each time this runs with both services live, for example on a
		// later onStartCommand, so listeners may receive it more than once.
		if(isFileServiceLive && isTorrentServiceLive){
			Log.d(tag, ">>>> started Service CallBack");
			// startTask dispatches the event over managerList, calling onEvent once for each
			// listener.
			AbsServiceAsynCallback<Void, Void, Void, OnServiceManagerListenr> callBack = new AbsServiceAsynCallback<Void, Void, Void, OnServiceManagerListenr>(managerList) {
				@Override
				public void onEvent(OnServiceManagerListenr listener) {
					listener.onStartService();
				}
			};
			callBack.startTask();
		}
	}
	
	@Override
	public void addMediaScan(final ArrayList<String> pathList) {
		// A separate thread keeps the broadcasts off the caller's thread; pathList is read after
		// this method returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(String path : pathList){
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
				}
			}
		}).start();
	}
	@Override
	public void removeMediaScan(final ArrayList<String> pathList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(String tmp : pathList){
					// One path per query, so the loop below builds select as the single clause
					// "_data=?" bound to that path.
					String[] paths = new String[]{ tmp };
					// Strings to put in the projection parameter of the query
					String[] FIELDS = { MediaStore.Video.VideoColumns._ID, // 0
							MediaStore.Video.VideoColumns.DATA, // 1
							MediaStore.Video.VideoColumns.TITLE // 2
					};

					if (paths != null && paths.length != 0) {
						// Construct the query parameters.
						String select = "";
						for (String s : paths) {
							if (!select.equals(""))
								select += " OR ";
							select += MediaStore.Video.VideoColumns.DATA + "=?";
						}
						Uri uri;
						Cursor ca;

						uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						// The video-column constants name the shared base media columns, so the
						// same projection and selection work for the audio and image tables below.
						ca = getContentResolver().query(uri, FIELDS, select, paths, null);

						// On an empty cursor moveToFirst leaves it after the last row, so the loop
						// body is skipped.
						ca.moveToFirst();
						while (!ca.isAfterLast()) {
							int id = ca.getInt(ca.getColumnIndex(MediaStore.Video.Media._ID));
							Uri image = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
							// Each matching row is deleted by its id, and the same is then done in
							// the audio and image tables, so the path disappears from all three.
							getContentResolver().delete(image, null, null);
							ca.moveToNext();
						}
						ca.close();
						uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						ca = getContentResolver().query(uri, FIELDS, select, paths, null);

						ca.moveToFirst();
						while (!ca.isAfterLast()) {
							int id = ca.getInt(ca.getColumnIndex(MediaStore.Audio.Media._ID));
							Uri image = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
							getContentResolver().delete(image, null, null);
							ca.moveToNext();
						}
						ca.close();
						uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						ca = getContentResolver().query(uri, FIELDS, select, paths, null);

						ca.moveToFirst();
						while (!ca.isAfterLast()) {
							int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));
							Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
							getContentResolver().delete(image, null, null);
							ca.moveToNext();
						}
						ca.close();
					}
				}
			}
		}).start();
	}
	
	
	@Override
	public void checkVersionUpdated() {
		if(updateListener == null)return;
		if(isUpdated)return;
		
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isMobile = false, isWifi = false;
		try{
			// localVer must be read before any network work; failures here report false without
			// going online.
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// versionName must parse as a float, for example "1.5" gives 1.5f; any other reports
			// no update.
			localVer = Float.parseFloat(pi.versionName);
		}catch (PackageManager.NameNotFoundException | NumberFormatException | NullPointerException e) {
			updateListener.onUpdate(false); return;
		}
		// Same mobile-or-Wi-Fi test as isNetwork; without a connection the listener gets false at
		// once, on the caller's thread.
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(info != null){ isMobile = info.isConnected(); }
		info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(info != null){ isWifi = info.isConnected(); }
		if(isMobile || isWifi){
			Thread thread = new Thread(new Runnable() {
				  public void run() {
					  String result = "";
					    try{
					        HttpClient httpClient = new DefaultHttpClient();
				        	// The ezfilemanager.update.url system property, when set, overrides
				        	// the default address.
				        	String url1 = System.getProperty("ezfilemanager.update.url", "http://updates.example/version.txt");
				        	HttpGet request = new HttpGet(url1); 
				        	HttpResponse response = httpClient.execute(request);
				        	ByteArrayOutputStream data = null;
				        	int cStatus = response.getStatusLine().getStatusCode();
				        	// Only a 200 response body is read as UTF-8 text. For any other status
				        	// the entity stream is closed and false is reported from this worker
				        	// thread.
				        	if(cStatus == HttpStatus.SC_OK){
				        		data = new ByteArrayOutputStream();
				        		response.getEntity().writeTo(data);
				        		result = data.toString("utf-8");
				        	}else{
				        		InputStream content = response.getEntity().getContent();
				        		content.close();
				        		Log.e(tag, "response fail : "+response.getStatusLine()+ "/"+response.getStatusLine().getStatusCode());
				        		updateListener.onUpdate(false);
				        		return;
				        	}
					    }catch(Exception e){
					    	Log.e(tag, "response exception "+e);
					    	updateListener.onUpdate(false);
					    	return;
					    }

					    try {
					    	// The body must be a JSON array of objects, each with a string
					    	// "version" that parses as a float. Any parse failure lands in the
					    	// catch and reports false.
					    	JSONArray jarr = new JSONArray(result);
					    	for(int i=0; i<jarr.length(); i++){
								JSONObject jo = jarr.getJSONObject(i);
								String version = jo.getString("version");
								float temp = Float.parseFloat(version);
								// Zero marks "no version yet". For example,
								// [{"version":"1.2"},{"version":"1.5"}] leaves serverVer at 1.5.
								// With localVer 1.4, onUpdate(true) follows.
								if(serverVer == 0){
									serverVer = temp;
								}else{
									if(serverVer < temp){
										serverVer = temp;
									}
								}
					    	}
					    	if(localVer < serverVer){
					    		updateListener.onUpdate(true);
								// Setting the flag stops later calls from checking again once an
								// update has been announced.
								isUpdated = true;
					    	}else{
					    		updateListener.onUpdate(false);
					    	}
					    	return;
						} catch (Exception e) {
							Log.e(tag, "response exception "+e);
					    	// Every outcome on this thread, success or failure, calls onUpdate
					    	// from the worker thread, so the listener must move any UI work to the
					    	// main thread itself.
					    	updateListener.onUpdate(false);
					    	return;
						}
					}
			});
			thread.start();
			return;
		}else{
			updateListener.onUpdate(false);
			return;
		}
	}
}
