/*
 * Callbacks for peer discovery: an updated device list, the start and end of Wi-Fi stabilizing, a
 * failure code, and a time-out.
 */
package com.synolio.comm.ServiceManager.listeners;

import com.synolio.comm.CommManager.DeviceInformation;

import java.util.ArrayList;

public interface DeviceUpdateListener {
	public void onUpdateList(ArrayList<DeviceInformation> deviceList);

	public void onWifiStabilized();

	public void onStartStablize();

	public void onDiscoveryFailure(int resultCode);

	/** Peer discovery timeout */
	public void onTimeOut();
}
