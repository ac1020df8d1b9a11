/*
 * Reports network changes to one listener as a NET_STATE plus a flag that tells Wi-Fi apart from
 * mobile. The constructor fetches the Wi-Fi and connectivity services once, and onReceive queries
 * them on each broadcast. On a connectivity broadcast it checks the mobile network, falling back
 * to WiMAX when there is no mobile info, and then the Wi-Fi network. One broadcast can therefore
 * yield two callbacks, mobile first. Only connectivity broadcasts reach the listener.
 */
package com.synolio.ezFileManager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 네트워크 상태의 변화를 감시한다.
 * Android Manifest.xml 에 아래와 같이 Permission 를 추가한다.
 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
 *
 */
public class NetworkMonitor extends BroadcastReceiver {
	public enum NET_STATE {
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
	
	/**
	 * wifi is true for the Wi-Fi network's report and false for the mobile or WiMAX one; only
	 * NETWORK_STATE_ values are sent by this class.
	 */
	public interface OnChangeNetworkStatusListener {
		public void OnChanged(NET_STATE state, boolean wifi);
	}
	
	private WifiManager m_WifiManager = null;
	private ConnectivityManager m_ConnManager = null;
	private OnChangeNetworkStatusListener m_OnChangeNetworkStatusListener = null;

	/**
	 * Both services are looked up from the given context once and reused for every broadcast.
	 */
	public NetworkMonitor(Context context) {
		m_WifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		m_ConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener _listener) {
		m_OnChangeNetworkStatusListener = _listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before a listener is set are dropped entirely.
		if (m_OnChangeNetworkStatusListener != null) {
			String strAction = intent.getAction();
			Log.i("monitor", ">>>>_ monitor _>>>> " + strAction);
			NetworkInfo _objNetInfo = null;
			if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Log.i("monitor", ">>>>_ wifi _>>>> " + strAction);
				int state = m_WifiManager.getWifiState();
				switch (state) {
				}
			} else if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("monitor", ">>>>_ mobile change ");
				_objNetInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// If the WiMAX info is also null, onNetworkInfo ignores it, so no mobile-side
				// callback is sent.
				if(_objNetInfo == null) {
					_objNetInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
					onNetworkInfo(_objNetInfo, false);
				} else {
					onNetworkInfo(_objNetInfo, false);
				}
				
				// Checked after the mobile side, so the listener sees mobile then Wi-Fi for the
				// same broadcast.
				_objNetInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(_objNetInfo != null) {
					onNetworkInfo(_objNetInfo, true);
				}
			}
		}
	}

	/**
	 * Maps each NetworkInfo.State one to one onto the matching NET_STATE. A null network gives no
	 * callback. It relies on the non-null listener that onReceive has already checked.
	 */
	private void onNetworkInfo(NetworkInfo network, boolean isWiFi) {
		Log.d("monitor", ">>>>_ mobile change in " + isWiFi);
		if (network != null) {
			Log.d("monitor", ">>>>_ mobile change " + network + " " + isWiFi);			
			if (network.getState() == NetworkInfo.State.CONNECTED) {
				m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_CONNECTED, isWiFi);
			} else if (network.getState() == NetworkInfo.State.CONNECTING) {
				m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_CONNECTING, isWiFi);
			} else if (network.getState() == NetworkInfo.State.DISCONNECTED) {
				m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_DISCONNECTED, isWiFi);
			} else if (network.getState() == NetworkInfo.State.DISCONNECTING) {
				m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_DISCONNECTING, isWiFi);
			} else if (network.getState() == NetworkInfo.State.SUSPENDED) {
				m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_SUSPENDED, isWiFi);
			} else if (network.getState() == NetworkInfo.State.UNKNOWN) {
				m_OnChangeNetworkStatusListener.OnChanged(NET_STATE.NETWORK_STATE_UNKNOWN, isWiFi);
			}
		}
	}
}
