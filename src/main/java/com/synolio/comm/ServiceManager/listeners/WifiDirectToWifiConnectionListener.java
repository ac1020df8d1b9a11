/*
 * Adds a password-error callback, a host name with password, and a device name to the connection
 * callback.
 */
package com.synolio.comm.ServiceManager.listeners;

public interface WifiDirectToWifiConnectionListener extends WifiConnectionListener {

	/**
	 * Verify password error
	 */
	void onWifiAuthenticationError();
	
	public void onWifiPassword(String hostName, String pw);
	
	public void onDeviceInfo(String deviceName);
}
