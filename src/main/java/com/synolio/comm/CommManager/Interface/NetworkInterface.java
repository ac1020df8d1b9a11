/*
 * Abstract base for a network connection backend. It keeps the Android Context given at
 * construction and a public listener, null until setInterfaceListener is called. Subclasses supply
 * enabling, scanning, stabilising, disconnecting and teardown.
 */
package com.synolio.comm.CommManager.Interface;

import android.content.Context;

import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.ServiceManager.listeners.ComListener;

public abstract class NetworkInterface {

	protected Context 					context 			= null;

	public NetworkInterfaceListener 	interfaceListener 	= null;



	public NetworkInterface(Context context)
	{
		this.context = context;
	}

	public void setInterfaceListener(NetworkInterfaceListener listener)
	{
		this.interfaceListener = listener;
	}

	public abstract void enableNetwork(DeviceInformation connectingDevice, ComListener listener);
	
	public abstract String getMyWifiAddress();

	public abstract void startScan();

	public abstract void stopDiscovery();

	public abstract void stabileWifi();
	
	public abstract void destroyManager();


	public abstract void disconnect(ComListener listener);
	
}
