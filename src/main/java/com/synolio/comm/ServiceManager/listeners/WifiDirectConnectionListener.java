/*
 * Adds device name and P2P state callbacks to the connection callback.
 */
package com.synolio.comm.ServiceManager.listeners;

public interface WifiDirectConnectionListener extends WifiConnectionListener {

	public void onDeviceInfo(String deviceName);
	
	public void onWifiP2pState(String state);
}
