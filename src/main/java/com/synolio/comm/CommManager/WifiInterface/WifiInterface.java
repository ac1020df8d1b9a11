/*
 * Wraps WifiManager to find and join networks whose SSID begins "DIRECT-", reporting through
 * interfaceListener. The constructor registers a WifiBroadcastReceiver: modes 3 and 4 listen for
 * all four actions, other modes only for enabled-state changes. startScan re-requests scans every
 * six seconds until stopDiscovery, and scan results are filtered into DeviceInformation lists.
 * enableNetwork remembers the current network and adds a WPA-PSK configuration; disconnect
 * re-enables the remembered network three seconds later through the private handler. stabileWifi
 * switches Wi-Fi off and, through isDiscoveryFail and the handler, back on before reporting
 * onWifiStabilized.
 */
package com.synolio.comm.CommManager.WifiInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synolio.comm.CommManager.ComManager;
import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.CommManager.Interface.NetworkInterface;
import com.synolio.comm.ServiceManager.listeners.ComListener;

import java.util.ArrayList;
import java.util.List;

public class WifiInterface extends NetworkInterface {
	private BroadcastReceiver receiver = null;
	private WifiManager manager = null;
	private final IntentFilter intentFilter = new IntentFilter();
	/**
	 * Network connected before enableNetwork ran, or -1; handler case 2 restores it and resets it
	 * to -1.
	 */
	private int netId = -1;
	private int commMode = 0;
	public static final String TAG = "WifiInterface";
	/**
	 * Written by stopDiscovery and read by the scan thread; it also blocks list updates once
	 * scanning stops.
	 */
	private volatile boolean isStopScan = false;
	/**
	 * Drives the off-on cycle. stabileWifi sets it and disables Wi-Fi; DISABLED clears it and
	 * posts message 0 after 1 s. Case 0 sets it again and enables Wi-Fi; ENABLED clears it and
	 * posts message 1 after 2 s, which calls onWifiStabilized.
	 */
	private boolean isDiscoveryFail = false;

	public WifiInterface (Context c, int commMode){
		super(c);
		this.manager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		if (commMode == 3 || commMode == 4) {
			// Wi-Fi enabled state changed
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			// Scan results are available
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			// The network state changed
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// The supplicant state changed
			intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			registerReceiver();
		} else {
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			registerReceiver();
		}
		this.commMode = commMode;
	}

	/**
	 * Unregisters first, which leaves receiver null, so a repeat call replaces the receiver rather
	 * than registering a second one.
	 */
	void registerReceiver(){
		unregisterReceiver();
		if(receiver == null){
			receiver = new WifiBroadcastReceiver(manager, this);
			this.context.registerReceiver(receiver, intentFilter);
		}
	}

	void unregisterReceiver(){
		if(receiver != null){
			this.context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void startScan(){
		isStopScan = false;
		Log.d(TAG, "startScan");
		if (manager != null) {
			manager.startScan();
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is checked only after each six-second sleep, and a scan is then
				// requested without rechecking it, so one more scan may follow stopDiscovery.
				while(isStopScan == false) {
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Log.d(TAG, "RE SCAN");
					if (manager != null) {
						manager.startScan();
					}
				}
			}
		});
		
		thread.start();
	}
	
	@Override
	public void stopDiscovery(){
		Log.d(TAG, "stopDiscovery");
		isStopScan = true;
	}
	
	@Override
	public void stabileWifi() {
		// Set before disabling so that the DISABLED broadcast goes on to re-enable Wi-Fi.
		isDiscoveryFail = true;
		if (manager != null) {
			manager.setWifiEnabled(false);
		}
	}
	
	@Override
	public void enableNetwork(DeviceInformation deviceInfor, ComListener listener){
		// Keeps the current network for disconnect; when not connected (-1), any earlier netId is
		// left as it was.
		WifiInfo info = manager.getConnectionInfo();
		if(info.getNetworkId() != -1){
			netId = info.getNetworkId();
			Log.d(TAG, "enableNetwork netId = " + netId);
		}

		WifiConfiguration wfd = new WifiConfiguration();
		// WifiConfiguration expects a text SSID and passphrase in double quotes, e.g. DIRECT-ab-TV
		// becomes "DIRECT-ab-TV" with quotes included.
		wfd.SSID= "\"".concat(deviceInfor.ssid).concat("\"");
		wfd.status= WifiConfiguration.Status.DISABLED;
		wfd.priority = 40;
		wfd.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wfd.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wfd.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfd.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfd.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfd.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfd.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wfd.preSharedKey = "\"".concat(deviceInfor.passphrase).concat("\""); 
		// addNetwork returns -1 on failure; that case and a refused enableNetwork both report
		// onFailure(1, 0).
		int networkId = manager.addNetwork(wfd);
		if (networkId != -1) {
			if (manager.enableNetwork(networkId, true)) {
				if (listener != null) {
					listener.onSuccess(1);
				}
			} else {
				Log.e(TAG, "===enableNetwork FAIL==");
				if (listener != null) {
					listener.onFailure(1, 0);
				}
			}
		} else if (listener != null) {
			listener.onFailure(1, 0);
		}
	}

	@Override
	public void destroyManager() {
		unregisterReceiver();
	}

	@Override
	public void disconnect(ComListener listener) {
		Log.d(TAG, "disconnect netId = " + netId);
		// Reports success at once; the actual switch back happens three seconds later when handler
		// case 2 re-enables netId with attemptConnect true.
		handler.sendEmptyMessageDelayed(2, 3000);
		if (listener != null) {
			listener.onSuccess(3);
		}
	}
	
	@Override
	public String getMyWifiAddress(){
		WifiInfo info = manager.getConnectionInfo();
		int ipAddress = info.getIpAddress();
		String local = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), 
				(ipAddress >> 24 & 0xff));
		return local;
	}
	
	public void onIsWifiEnabled(int state) {
		boolean isEnable = true;
		// Only DISABLED and DISABLING count as off; ENABLING, UNKNOWN and the -1 default count as
		// enabled.
		if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING) {
			isEnable = false;
		}
		
		if (interfaceListener != null) {
			interfaceListener.onIsWifiEnabled(isEnable);
		}
		
		Log.i(TAG, "onIsWifiEnabled state = " + state + "isDiscoveryFail = " + isDiscoveryFail);
		if(state == WifiManager.WIFI_STATE_DISABLED) {
			if (isDiscoveryFail) {
				isDiscoveryFail = false;
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		} else if (state == WifiManager.WIFI_STATE_ENABLED) {
			if (isDiscoveryFail) {
				isDiscoveryFail = false;
				handler.sendEmptyMessageDelayed(1, 2000);
			}
		}
	}

	public void onWifiConnected(String localAddress, String host) {
		Log.d(TAG, "onWifiConnected host = " + host + "local = " + localAddress);
		
		// Reports a connection only when the gateway equals ComManager.ADDRESS and the local
		// address contains "192.168".
		if (host.equalsIgnoreCase(ComManager.ADDRESS) && localAddress.contains("192.168")) {
			if (interfaceListener != null) {
				interfaceListener.onDeviceConnected(false);
			}
		}
	}

	public void onWifiState(String msg) {
		if (interfaceListener != null) {
			interfaceListener.onNetworkState(msg);
		}
	}

	public void onWifiAuthError() {
		Log.d(TAG, "onWifiAuthError");
		if (interfaceListener != null) {
			interfaceListener.onWifiAuthError();
		}
	}
	
	public void onWifiListUpdated(List<ScanResult> list) {
		ArrayList<DeviceInformation> arrayDevice = new ArrayList<DeviceInformation>();
		
		for (ScanResult tempResult : list) {
			if (tempResult.SSID.startsWith("DIRECT-")) {
				DeviceInformation deviceInfor = new DeviceInformation();
				deviceInfor.ssid = tempResult.SSID;
				// The nickname joins the third and later dash-separated parts without dashes, e.g.
				// "DIRECT-ab-Living-Room" gives "LivingRoom"; with fewer than three parts it stays
				// empty.
				String[] arraySSID = tempResult.SSID.split("-");
				String strMirroringName = "";
				for (int cnt = 2; cnt < arraySSID.length; cnt++) {
					strMirroringName = strMirroringName.concat(arraySSID[cnt]);
				}
				
				deviceInfor.nickname = strMirroringName;
				Log.i(TAG, "onWifiListUpdated SSID = " + deviceInfor.ssid + " nickname = " + deviceInfor.nickname);
				arrayDevice.add(deviceInfor);
			}
		}
		
		// Nothing is reported when no matching SSID was found or scanning has been stopped.
		if (isStopScan == false && arrayDevice.size() > 0) {
			if (interfaceListener != null) {
				interfaceListener.onWifiListUpdated(arrayDevice);
			}
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object; this
	 * field initialiser runs after super(c) and before the constructor body.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				isDiscoveryFail = true;
				Log.i(TAG, "handler  manager = " + manager);
				if (manager != null) {
					manager.setWifiEnabled(true);
				}
				break;
			case 1:
				if (interfaceListener != null) {
					interfaceListener.onWifiStabilized();
				}
				break;
			case 2:
				if(netId != -1){
					manager.enableNetwork(netId, true);
				}
				netId = -1;
				break;
			}
		}
	};
}
