/*
 * Extends Robolectric's Wi-Fi Direct shadow so that peer discovery, service discovery, service
 * requests, local services and connection cancelling report success without doing anything. Each
 * overridden method ignores its channel and other arguments and passes its listener to one helper.
 * That helper posts onSuccess to the main looper instead of calling it at once, so the app gets
 * the callback later, as it would from a real radio. ReceiverSide and SenderSide install this
 * class through their Config annotations.
 */
package com.synolio.ezFileManager.transmission;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The phone's Wi-Fi Direct radio for the calls Robolectric's own shadow leaves out: each one
 * succeeds, as a radio with nobody else around would.
 */
@Implements(WifiP2pManager.class)
public class P2pRadio extends ShadowWifiP2pManager {

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            // A null listener gets no callback. Because the callback is posted, onSuccess runs
            // only once the main looper is idled, after the calling code has returned.
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    /**
     * No state is kept, so stopping discovery succeeds even when none was started.
     */
    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void removeServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo service, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void removeLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo service, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }
}
