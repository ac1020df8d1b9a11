/*
 * Maps storage mount, eject and media scanner broadcast actions one to one onto MOUNT_STATE values
 * and passes each to a single listener. Actions outside those five, and any broadcast received
 * before a listener is set, are ignored.
 */
package com.synolio.ezFileManager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MountMonitor extends BroadcastReceiver {
	
	public enum MOUNT_STATE {
		MEDIA_MOUNTED,
		MEDIA_UNMOUNTED,
		MEDIA_SCANNER_STARTED,
		MEDIA_SCANNER_FINISHED,
		MEDIA_EJECT
	}
	
	public interface OnMountMonitorChnagerListener {
		public void onMountChange(MOUNT_STATE state);
	}
	
	private OnMountMonitorChnagerListener listener = null;
	
	public MountMonitor() {
		
	}
	
	public void setOnMountMonitorChnagerListener(OnMountMonitorChnagerListener _listener) {
		listener = _listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// With no listener the action is neither logged nor dispatched.
		if (listener != null) {
			String action = intent.getAction();
			Log.i("MountMonitor", ">>>>_ mount : " + action);
			// Matching uses case-sensitive equals against the Intent action constants.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				listener.onMountChange(MOUNT_STATE.MEDIA_MOUNTED);
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				listener.onMountChange(MOUNT_STATE.MEDIA_UNMOUNTED);
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				listener.onMountChange(MOUNT_STATE.MEDIA_SCANNER_STARTED);
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				listener.onMountChange(MOUNT_STATE.MEDIA_SCANNER_FINISHED);
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				listener.onMountChange(MOUNT_STATE.MEDIA_EJECT);
			}
		}
	}
}
