/*
 * Handles the FTP start and stop broadcasts. Start posts an ongoing notification that reopens
 * MainActivity with the "ftp_select" action, then starts FsService. Stop cancels that notification
 * and stops the service. Both branches use the tag app_name with id 1.
 */
package com.synolio.ezFileManager.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ftpserver.service.FsService;

public class FtpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context receiverContext, Intent receiverIntent) {

		// Notifications and the service are handled through the application context, not the
		// receiver's context.
		Context context = EzFileManagerApplication.getContext();
		// Be sure that we use the same context to manage our notifications.
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String action = receiverIntent.getAction();
		if (action.equals("com.synolio.ftpserver.ACTION_START_FTPSERVER")) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Intent notiIntent = new Intent(context, MainActivity.class);
			notiIntent.putExtra("main_action", "ftp_select");
			// A per-call action makes the intent distinct. With FLAG_UPDATE_CURRENT, the pending
			// intent therefore carries the current extras.
			notiIntent.setAction(Long.toString(System.currentTimeMillis()));
			// Pending intent use to launch the activity when user click on the
			// notification.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentTitle(context.getString(R.string.app_name))
					.setSmallIcon(R.drawable.bt14_m)
					.setOngoing(true)
					.setContentIntent(contentIntent)
					.setContentText(
							context.getString(R.string.ftp_server_title));
			// Tag and id must match the cancel call below. NotifyManager uses a different tag with
			// id 0, so the two notifications do not replace each other.
			nm.notify(context.getString(R.string.app_name), 1, builder.build());
			context.startService(new Intent(context, FsService.class));
		} else if (action.equals("com.synolio.ftpserver.ACTION_STOP_FTPSERVER")) {
			nm.cancel(context.getString(R.string.app_name), 1);
			context.stopService(new Intent(context, FsService.class));
		}
		
	}
}
