/*
 * Turns Wi-Fi and Wi-Fi P2P system broadcasts into calls on the owning WifiP2pInterface. Enable
 * states go through as raw int codes and this device's details as a WifiP2pDevice. A connection
 * change first queries group info and reports the detailed state string, then requests connection
 * info, cancels the negotiation or reports a disconnect. The manager and channel come from the
 * interface, so requests made here run on the interface's channel.
 */
package com.synolio.comm.CommManager.WifiP2pInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WifiP2pBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = "WifiP2pBroadcastReceiver";
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiP2pInterface p2pInterface;
	private WifiManager wifiManager;

    /**
     * @param manager WifiP2pManager system service
     * @param channel Wifi p2p channel
     * @param interfaces
     * @param wifiManager 
     */
    public WifiP2pBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
    		WifiP2pInterface interfaces, WifiManager wifiManager) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.p2pInterface = interfaces;
        this.wifiManager = wifiManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi is enabled and notify appropriate activity
        	int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        	// A missing extra gives -1, which matches neither DISABLED nor ENABLED, so
        	// onIsWifiEnabled ignores it.
        	p2pInterface.onIsWifiEnabled(state);
            
        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi is enabled and notify appropriate activity
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Here a missing extra (-1) is reported as P2P disabled.
            if(p2pInterface != null) p2pInterface.onIsWifiP2pEnabled(state);                
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
        	if(p2pInterface != null){
        		NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            	// Fetched from the context when the constructor was given no manager.
            	if(manager == null) manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
            	
            	// Asked on every connection change. The listener forwards the passphrase and
            	// network name only when a group exists, and it may run after the state callbacks
            	// below.
            	manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
					@Override
					public void onGroupInfoAvailable(WifiP2pGroup group) {
						if(group != null){
							Log.i(TAG,"group info available : "+group.getNetworkName());
							p2pInterface.onP2pGroupPassword(group.getPassphrase(),group.getNetworkName());
						}
					}
				});
        		
        		Log.i(TAG,"WIFI P2P State = "+networkInfo.getDetailedState().toString()+"isConnected = "+networkInfo.isConnected());
        		Log.i(TAG,"isAvailable = "+networkInfo.isAvailable()+"isFailover = "+networkInfo.isFailover());
        		Log.i(TAG,"REASON CAUSE = "+networkInfo.getReason());
        		
        		// The enum name, such as CONNECTED or DISCONNECTED, becomes the interface's
        		// curState, which decides whether a group is removed.
        		p2pInterface.onNetworkState(networkInfo.getDetailedState().toString());
        		
        		// CONNECTED asks for connection info with the interface as listener, which leads
        		// to onConnectionInfoAvailable. FAILED cancels the negotiation with no listener.
        		// DISCONNECTED is reported only while the network is still available. Any other
        		// state is only logged.
        		if(networkInfo.isConnected()){
        			// we are connected with the other device, request connection
                    // info to find group owner IP
                    manager.requestConnectionInfo(channel, p2pInterface);
        		}else if(networkInfo.getDetailedState().toString().equals("FAILED")){
        			manager.cancelConnect(channel, null);
        		}else if(networkInfo.getDetailedState().toString().equals("DISCONNECTED")
        				&& networkInfo.isAvailable()){
        			
        			p2pInterface.onDisconnected(); 
        			
        		}else{
        			Log.i(TAG,"WIFI P2P State = "+networkInfo.getDetailedState().toString()+"REASON = "+networkInfo.getReason());
        		}
        	}
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Respond to this device's wifi state changing
        	WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // Passes this device's details on; the interface forwards only the device name.
            if(p2pInterface != null) p2pInterface.onSelfDeviceInfo(device);
        }
    }
}
