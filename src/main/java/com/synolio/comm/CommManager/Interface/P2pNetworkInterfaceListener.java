/*
 * Callbacks for peer-to-peer and Wi-Fi enablement, discovered devices, connect and disconnect
 * events, discovery failure reasons, state text, device name, group credentials and stabilisation.
 */
package com.synolio.comm.CommManager.Interface;

import com.synolio.comm.CommManager.DeviceInformation;

public interface P2pNetworkInterfaceListener {

    void onIsWifiP2pEnabled(boolean isWifiP2pEnabled);

    void onWifiP2pListUpdated(DeviceInformation device);

    void onDeviceConnected(boolean isSuccess);

    void onDeviceDisconnectd();

    void onWifiStabilized();

    void onDiscoveryFailure(int reason);

    void onWifiP2pState(String stateStr);

    void onDeviceInfo(String devName);

    void onP2pGroupPassword(String ssid, String passwd);

    void onIsWifiEnabled(boolean isWifiEnabled);

}
