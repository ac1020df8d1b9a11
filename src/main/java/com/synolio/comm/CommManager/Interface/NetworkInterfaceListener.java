/*
 * Callbacks for reporting Wi-Fi enablement, authentication errors, state text, connection results,
 * updated device lists and stabilisation.
 */
package com.synolio.comm.CommManager.Interface;

import com.synolio.comm.CommManager.DeviceInformation;

import java.util.ArrayList;

public interface NetworkInterfaceListener {

	public void onIsWifiEnabled(boolean isWifiEnabled);
	
	public void onWifiAuthError();
	
	public void onNetworkState(String stateStr);
	
	public void onDeviceConnected(boolean isSuccess);
	
	public void onWifiListUpdated(ArrayList<DeviceInformation> allPeers);
	
	public void onWifiStabilized();
	
}
