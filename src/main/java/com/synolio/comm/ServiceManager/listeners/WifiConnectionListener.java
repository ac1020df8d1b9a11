package com.synolio.comm.ServiceManager.listeners;

/**
 * Base for both Wifi Direct listeners, which add their own callbacks.
 */
public interface WifiConnectionListener {
	/**
	 * Connected
	 * 
	 * @param isConnnected
	 * @param macAddress
	 */
	public void onConnected(boolean isConnnected, String macAddress);
}
