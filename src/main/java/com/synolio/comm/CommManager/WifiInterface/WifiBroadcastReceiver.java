/*
 * Turns Wi-Fi system broadcasts into calls on the WifiInterface it was built with. It handles four
 * actions: enabled-state changes, available scan results, network-state changes and supplicant
 * errors. On a connected network state it also computes dotted local and gateway addresses before
 * reporting. Only the enabled-state branch checks wifiInterface for null.
 */
package com.synolio.comm.CommManager.WifiInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiBroadcastReceiver extends BroadcastReceiver {
	private WifiInterface wifiInterface = null;
	private WifiManager manager = null;
	public static final String TAG = "WifiBroadcastReceiver";
	
	public WifiBroadcastReceiver(WifiManager manager, WifiInterface wifiInterface) {
		this.manager = manager;
		this.wifiInterface = wifiInterface;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// Defaults to -1 when the extra is missing, and the value is passed on unchanged.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
			if(wifiInterface != null) {
				wifiInterface.onIsWifiEnabled(state);
			}
		} 
		
		else if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)){
			Log.e(TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
			List<ScanResult> list = manager.getScanResults();
			wifiInterface.onWifiListUpdated(list);

		} 
		
		else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals((action))) { 
			NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);  
			Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION state = " + netInfo.getState());
			
			if (netInfo.getState() != null) {
				// Reports the state name as text, e.g. "CONNECTED" or "DISCONNECTED".
				wifiInterface.onWifiState(netInfo.getState().toString());
			}
			
			if (netInfo.isConnected()) {
				WifiInfo info = manager.getConnectionInfo();
				DhcpInfo d = manager.getDhcpInfo();
				String host = String.format("%d.%d.%d.%d", (d.gateway & 0xff),
						(d.gateway >> 8 & 0xff), (d.gateway >> 16 & 0xff),
						(d.gateway >> 24 & 0xff));
				
				int ipAddress = info.getIpAddress();
				String local = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
						(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
						(ipAddress >> 24 & 0xff));
				
				wifiInterface.onWifiConnected(local, host);
			}
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals((action))) {
			// Only an authentication error is reported; supplicant changes without an error extra,
			// or with other error codes, are ignored.
			boolean hasError = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
			if (hasError) {
				int extra = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
				if (extra == WifiManager.ERROR_AUTHENTICATING) {
					wifiInterface.onWifiAuthError();
				}
			}
		}
	}
}
