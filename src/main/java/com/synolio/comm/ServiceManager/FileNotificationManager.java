package com.synolio.comm.ServiceManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.synolio.libComm.R;

/**
 * setContents must run before setText, setProgress or setNotify, since the builder is null until
 * then.
 */
public class FileNotificationManager {

	private static final String ACTION = "android.intent.action.FILEDROP_RESTART";

	/** noti Title */
	private static final String TITLE = "FileDrop";

	/** Context reference */
	private Context context = null;

	/** Notification.Builder reference */
	private NotificationCompat.Builder builder = null;

	/** Notification Manager reference */
	private NotificationManager manager;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public FileNotificationManager(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Create the notification builder
	 * 
	 * @param icon
	 * @return
	 */
	public FileNotificationManager setContents(int icon) {

		/** Recreate Builder if one already exists */

		if (this.builder != null) {
			this.builder = null;
			this.builder = new NotificationCompat.Builder(context);
		} else {
			this.builder = new NotificationCompat.Builder(context);
		}

		Intent intent = new Intent(ACTION);
		// Request code 0 and no flags, so a matching PendingIntent that already exists is reused.
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);


		// Ongoing, so the user cannot swipe it away; only cancelNotify removes it.
		this.builder.setContentTitle(TITLE)
		.setSmallIcon(R.drawable.ic_notify)
		.setOngoing(true)
		.setContentIntent(pintent);

		return this;
	}

	/**
	 * Insert notification text
	 * 
	 * @param text
	 * @return
	 */
	public FileNotificationManager setText(String text) {
		this.builder.setContentText(text);
		return this;
	}

	/**
	 * progress value
	 * 
	 * @param progress
	 * @return
	 */
	public FileNotificationManager setProgress(int progress) {
		// The maximum is fixed at 100, so progress is a percentage from 0 to 100.
		this.builder.setProgress(100, progress, false);
		return this;
	}

	/**
	 * Notification call
	 * 
	 * @return
	 */
	public FileNotificationManager setNotify() {

		// Tag TITLE and id 0 are the same on every call, so each notify replaces the one shown;
		// cancelNotify must use the same pair.
		manager.notify(TITLE, 0, builder.build());
		return this;
	}

	/**
	 * Cancel notification
	 */
	public void cancelNotify() {
		manager.cancel(TITLE, 0);
	}
}
