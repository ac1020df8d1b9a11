/*
 * Receives connection events: the connect result with a MAC address, Wi-Fi and Wi-Fi P2P enabled
 * flags, device name, P2P state text, a host name with its password, disconnect, and
 * authentication errors.
 */
package com.synolio.comm.ServiceManager.listeners;

public interface NetworkConnectionListener {


	/**
	 * Connected
	 * 
	 * @param isConnect
	 * @param macAddress
	 */
	public void onConnected(boolean isConnect, String macAddress);

	public void onIsWifiP2pEnabled(boolean isWifiP2pEnabled);

	public void onIsWifiEnabled(boolean isWifiEnabled);

	public void onDeviceInfo(String deviceName);

	public void onWifiP2pState(String state);

	public void onWifiPassword(String hostName, String pw);

	public void onDisconnected();

	public void onWifiAuthenticationError();

}
