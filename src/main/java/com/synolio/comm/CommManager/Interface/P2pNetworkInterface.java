/*
 * Abstract base for a peer-to-peer Wi-Fi backend, holding the construction Context and a listener
 * that stays null until setInterfaceListener is called. Subclasses implement receiver
 * registration, service and peer discovery, connecting, and group creation and removal. They also
 * implement access-point control and teardown. Connect, disconnect, createGroup, removeGroup and
 * cancel each take a ComListener argument.
 */
package com.synolio.comm.CommManager.Interface;

import android.content.Context;

import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.ServiceManager.listeners.ComListener;

public abstract class P2pNetworkInterface {

    protected Context context = null;

    public P2pNetworkInterfaceListener interfaceListener = null;

    public P2pNetworkInterface(Context context) {
        this.context = context;
    }

    public void setInterfaceListener(P2pNetworkInterfaceListener listener)
    {
        this.interfaceListener = listener;
    }

    public abstract void registerReceiver();

    public abstract void unregisterReceiver();

    public abstract void discoveryService(boolean remove);

    public abstract void stopDiscovery();

    public abstract void stopPeersDiscovery();

    public abstract void connect(DeviceInformation connectingDevice, ComListener listener, boolean create);

    public abstract void disconnect(ComListener listener);

    public abstract void createGroup(ComListener listener);

    public abstract void removeGroup(ComListener listener);

    public abstract void cancel(ComListener listener);

    public abstract String getMyWifiAddress();

    public abstract void removeLocalService();

    public abstract void destroyManager();

    public abstract void enableWAP();

    public abstract void disableWAP();

    public abstract void stabileWifi();
}
