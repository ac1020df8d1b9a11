/*
 * Listens for system broadcasts and turns connectivity changes into NET_STATE callbacks on a
 * single registered listener. The constructor looks up the Wi-Fi and connectivity system services,
 * and the listener must be set before broadcasts arrive, because onReceive ignores everything
 * while it is null. For a connectivity broadcast, onReceive reads the mobile (or WiMAX) info and
 * then the Wi-Fi info, passing each to onNetworkInfo, which maps the platform state to a NET_STATE
 * value. One broadcast can therefore produce up to two callbacks.
 */
package com.synolio.ftpserver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkMonitor extends BroadcastReceiver {

    /**
     * Values handed to the listener; onNetworkInfo chooses among the NETWORK_STATE_ entries from
     * the NetworkInfo state.
     */
    public static enum NET_STATE {
        WIFI_STATE_DISABLED,
        WIFI_STATE_DISABLING,
        WIFI_STATE_ENABLED,
        WIFI_STATE_ENABLING,
        WIFI_STATE_UNKNOWN,

        NETWORK_STATE_CONNECTED,
        NETWORK_STATE_CONNECTING,
        NETWORK_STATE_DISCONNECTED,
        NETWORK_STATE_DISCONNECTING,
        NETWORK_STATE_SUSPENDED,
        NETWORK_STATE_UNKNOWN
    }


    private WifiManager m_WifiManager = null;
    private ConnectivityManager m_ConnManager = null;

    /**
     * Single receiver of all callbacks; setting a new one replaces the old, and null makes
     * onReceive return at once.
     */
    private OnChangeNetworkStatusListener m_OnChangeNetworkStatusListener = null;

    /**
     * Both services are read once here and reused by every onReceive call.
     */
    public NetworkMonitor(Context cxt){
        m_WifiManager = (WifiManager)cxt.getSystemService(Context.WIFI_SERVICE);
        m_ConnManager = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener listener){
        m_OnChangeNetworkStatusListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(m_OnChangeNetworkStatusListener == null){
            return;
        }

        String strAction = intent.getAction();

        Log.i("monitor", ">>>>_ monitor _>>>> " + strAction);

        if(strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
            Log.i("monitor", ">>>>_ wifi _>>>> " + strAction);
            switch (m_WifiManager.getWifiState()){
                case WifiManager.WIFI_STATE_ENABLED:
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                default:
                    break;
            }
        } else if(strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d("monitor", ">>>>_ mobile change ");
            // Mobile info is queried first; when the device reports none, the WiMAX info is used
            // instead. Either result is passed with bWifi false, and a null one is skipped inside
            // onNetworkInfo.
            NetworkInfo networkInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo == null) {
                networkInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                onNetworkInfo(networkInfo, false);
            } else{
                onNetworkInfo(networkInfo, false);
            }

            // Wi-Fi is reported after the mobile result, so within one broadcast the listener sees
            // the mobile state before the Wi-Fi state.
            networkInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null){
                onNetworkInfo(networkInfo, true);
            }


        }
    }

    /**
     * Maps the NetworkInfo state one to one onto NET_STATE. For example, State.CONNECTED with
     * bWifi true calls OnChanged(NETWORK_STATE_CONNECTED, true). A null info produces no call.
     */
    private void onNetworkInfo(NetworkInfo networkInfo, boolean bWifi){
        Log.d("monitor", ">>>>_ mobile change in " + bWifi);
        if(networkInfo != null ){
            Log.d("monitor", ">>>>_ mobile change " + networkInfo + " " + bWifi);
            if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_CONNECTED, bWifi);
            } else if(networkInfo.getState() == NetworkInfo.State.CONNECTING){
                m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_CONNECTING, bWifi);
            } else if(networkInfo.getState() == NetworkInfo.State.DISCONNECTED){
                m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_DISCONNECTED, bWifi);
            } else if(networkInfo.getState() == NetworkInfo.State.DISCONNECTING){
                m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_DISCONNECTING, bWifi);
            } else if(networkInfo.getState() == NetworkInfo.State.SUSPENDED){
                m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_SUSPENDED, bWifi);
            } else if(networkInfo.getState() == NetworkInfo.State.UNKNOWN){
                m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_UNKNOWN, bWifi);
            }
        }
    }

    /**
     * The first argument is the mapped state; the second is true when it describes Wi-Fi and false
     * for mobile or WiMAX.
     */
    public interface OnChangeNetworkStatusListener{
        public void OnChanged(NET_STATE bConnectedState, boolean bWifiState);
    }
}
