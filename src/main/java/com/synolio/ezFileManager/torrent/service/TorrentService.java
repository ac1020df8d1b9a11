/*
 * Android service that owns the torrent config, the notification manager and the thread manager,
 * and exposes itself through getInstance while it is alive. onCreate builds these objects,
 * registers for config changes and ServiceManager events, and starts the thread manager; onDestroy
 * undoes this and clears the static references. Config changes are passed to the thread manager:
 * peer and speed limits go to running torrents, and history or count changes go to checkMaxSize.
 * Network, battery and condition changes go through setWait, which combines the saved requirements
 * with the current device state to pause or resume downloads. State changes and start commands are
 * broadcast to a static listener list through async tasks.
 */
package com.synolio.ezFileManager.torrent.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.synolio.ezFileManager.AbsServiceAsynCallback;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.notification.NotifyManager;
import com.synolio.ezFileManager.receiver.BatteryMonitor;
import com.synolio.ezFileManager.receiver.MountMonitor;
import com.synolio.ezFileManager.receiver.NetworkMonitor;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentThreadManager;
import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentServiceListener;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.util.ArrayList;

public class TorrentService extends Service implements IncTorrentService, IncTorrentFileConfig.OnTorrentFileConfigListener, ServiceManager.OnServiceManagerListenr{

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
	 * not running.
	 */
	private static IncTorrentService torrentService = null;
	/**
	 * Static and shared by all callers; addOnTorrentServiceListener skips duplicates.
	 */
	private static ArrayList<OnTorrentServiceListener> torrentList = new ArrayList<OnTorrentServiceListener>();
	
	private IncTorrentFileConfig fileConfig;
	private IncTorrentThreadManager threadManager;
	private NotifyManager notiManager;
	
	private STATE_TYPE stateType;
	private String tag = TorrentService.class.getSimpleName();
	
	/**
	 * The cu fields hold current device state from events, and the is fields hold the user's saved
	 * requirements. cuBattery20 and cuBatteryCharge stay false until the first battery event, so
	 * an enabled battery condition keeps downloads waiting until then.
	 */
	private boolean cuOnlyWifi,cuBattery20,cuBatteryCharge;
	private boolean isOnlyWifi,isBattery20,isBatteryCharge;
	
	public static IncTorrentService getInstance(){
		return torrentService;
	}

	public static void addOnTorrentServiceListener(OnTorrentServiceListener listener){
		if(!torrentList.contains(listener))
			torrentList.add(listener);
	}
	
	public static void removeOnTorrentServiceListener(OnTorrentServiceListener listener){
		torrentList.remove(listener);
	}
	
	@Override
	public void stopService() {
		stopSelf();
	}
	
	@Override
	public void onCreate() {
		Log.d(tag, "onCreate()");
		super.onCreate();
		// Seeds the Wi-Fi state so that setWait has a value before any network event arrives.
		cuOnlyWifi = ServiceManager.getInstance().isWifi();
		torrentService = this;
		fileConfig = new TorrentFileConfig(this);
		fileConfig.addTorrentFileConfigListener(this);
		notiManager = new NotifyManager(this);
		// The notification manager also receives config changes directly.
		fileConfig.addTorrentFileConfigListener(notiManager);
		// Loads the saved requirements that setWait compares against.
		isBatteryCharge = fileConfig.isCharge();
		isBattery20 = fileConfig.isBatteryLimit();
		isOnlyWifi = fileConfig.isOnlyWifi();
		
		stateType = STATE_TYPE.TORRENT_MAIN;
		ServiceManager.addOnServiceManagerListenr(this);
		threadManager = new TorrentThreadManager();
		// The thread manager reports back through the ServiceManager listener interface.
		threadManager.setOnServiceManagerListenr(this);
		threadManager.startManager();
	}
	
	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy()");
		super.onDestroy();
		ServiceManager.removeOnServiceManagerListenr(this);
		if(threadManager != null)
			threadManager.stopManager();
		if(fileConfig != null)
			fileConfig.onDestroy();
		// Clears the static list, so other components must register again after a restart.
		torrentList.clear();
		threadManager = null;
		fileConfig = null;
		torrentService = null;
		if(notiManager != null){
			notiManager.cancelNotify();
			notiManager = null;
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand()");
		 // Each start command notifies every registered listener through onTorrentServiceStart.
		 AbsServiceAsynCallback<Void, Void, Void, OnTorrentServiceListener> callBack = new AbsServiceAsynCallback<Void, Void, Void, OnTorrentServiceListener>(torrentList) {
			@Override
			public void onEvent(OnTorrentServiceListener listener) {
				listener.onTorrentServiceStart();
			}
		};
		callBack.startTask();
		super.onStartCommand(intent, flags, startId);
	    // START_NOT_STICKY means the system does not recreate the service if it kills it.
	    return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service through getInstance.
		return null;
	}
	
	@Override
	public IncTorrentFileConfig getTorrentFileConfig() {
		return fileConfig;
	}
	
	@Override
	public NotifyManager getNotifyManager() {
		return notiManager;
	}

	@Override
	public IncTorrentThreadManager getTorrentThreadManager() {
		return threadManager;
	}

	@Override
	public void setTorrentState(STATE_TYPE type) {
		this.stateType = type;
		// The state is stored before the broadcast, so a listener that calls getTorrentState gets
		// the new value.
		onEvent(type);
	}

	@Override
	public STATE_TYPE getTorrentState() {
		return stateType;
	}

	private void onEvent(final STATE_TYPE type){
		AbsAsyncTask<Void, Void, Void> callback = new AbsAsyncTask<Void, Void, Void>() {
			
			@Override
			public void stop() {
				
			}
			
			@Override
			protected void onPostExecute(Void result) {
				for(OnTorrentServiceListener listen : torrentList){
					listen.onTorrentStateType(type);
				}
			}

			@Override
			public boolean isStop() {
				return false;
			}
		};
		callback.startTask();
	}
	
	@Override
	public void OnTorrentCofingChange(IncTorrentFileConfig.CHANGE_TYPE type) {
		switch (type) {
		case REPLACE_HISTORY:
		case ADD_TORRENT:
		case DEL_TORRENT:
		case DOWN_COUNT:
			threadManager.checkMaxSize();
			break;
		case DOWN_PEER:
			// The new peer limit goes to each item that has a torrent; items whose torrent is null
			// are skipped.
			for(int i=0;i < threadManager.getTorrentItemList().size();i++){
				TorrentItem item = threadManager.getTorrentItemList().get(i);
				if(item.torrent != null){
					item.torrent.setMaxPeers(fileConfig.getConPeer());
				}
			}
			break;
		case DOWN_SPEED:
			for(int i=0;i < threadManager.getTorrentItemList().size();i++){
				TorrentItem item = threadManager.getTorrentItemList().get(i);
				if(item.torrent != null){
					item.torrent.setMaxDownloadRate(fileConfig.getDownSpeed());
				}
			}
			break;
		case ONLY_WIFI:
			// Also refreshes the current Wi-Fi state, because it may be stale if no network event
			// has arrived.
			isOnlyWifi = fileConfig.isOnlyWifi();
			cuOnlyWifi = ServiceManager.getInstance().isWifi();
			setWait();
			break;
		case CHARGING:
			isBatteryCharge = fileConfig.isCharge();
			setWait();
			break;
		case BATTERY_20:
			isBattery20 = fileConfig.isBatteryLimit();
			setWait();
			break;
		}
	}

	@Override
	public void onStartService() {
		
	}

	private void setWait(){
		boolean wifi, battery20, charge;
		// A condition passes when it is not required; otherwise the current state decides.
		// Example: with only-Wi-Fi on and cuOnlyWifi false, wifi is false, result is false, and
		// setWait(true) pauses downloads.
		wifi = isOnlyWifi ? cuOnlyWifi : true;
		battery20 = isBattery20 ? cuBattery20 : true;
		charge = isBatteryCharge ? cuBatteryCharge : true;
		boolean result = wifi && battery20 && charge;
		// When Wi-Fi is required, the Wi-Fi flag already covers connectivity; otherwise losing the
		// network forces waiting whatever the other conditions say.
		if(isOnlyWifi){
			threadManager.setWait(!result);
		}else{
			boolean network = ServiceManager.getInstance().isNetwork();
			if(!network){
				threadManager.setWait(true);
			}else{
				threadManager.setWait(!result);
			}
		}
	}
	
	@Override
	public void onNetworkChange(NetworkMonitor.NET_STATE state, boolean isWiFi) {
		// Only Wi-Fi events change cuOnlyWifi; other network events just run the check again.
		if(isWiFi){
			switch (state) {
			case NETWORK_STATE_CONNECTED:
				cuOnlyWifi = true;
				setWait();
				break;

			default:
				cuOnlyWifi = false;
				setWait();
				break;
			}
		}else{
			switch (state) {
			case NETWORK_STATE_CONNECTED:
				setWait();
				break;
			default:
				setWait();
				break;
			}
		}
	}

	@Override
	public void onMountChange(MountMonitor.MOUNT_STATE state) {
		
	}

	@Override
	public void onBetterMonitorListener(BatteryMonitor.BATTERY_STATE state, String msg, int ratio) {
		// Counts as charging when the plug type is AC or USB, ignoring case; any other string
		// counts as not charging.
		if(msg.equalsIgnoreCase("AC") || msg.equalsIgnoreCase("USB")){
			cuBatteryCharge = true;
		}else{
			cuBatteryCharge = false;
		}
		// The threshold is strict: exactly 20 percent sets cuBattery20 to false.
		if(ratio > 20){
			cuBattery20 = true;
		}else{
			cuBattery20 = false;
		}
		setWait();
	}

	
}
