package com.synolio.ezFileManager.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;

import java.util.ArrayList;

/**
 * Keeps one ongoing torrent notification, posted under TITLE with id 0. setContents creates a new
 * builder, so it must run before setText, setProgress and setNotify. refresh counts torrents by
 * state, then builds the summary text and icon or cancels the notification. Replace, add and
 * delete config changes trigger refresh.
 */
public class NotifyManager implements IncTorrentFileConfig.OnTorrentFileConfigListener {
	private static final String TITLE = "BeTorrent";
	private Context context = null;
	/**
	 * Null until setContents first runs; the other builder methods rely on it.
	 */
	private NotificationCompat.Builder builder = null;
	private NotificationManager manager;

	public NotifyManager(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	/**
	 * Replaces the builder on every call, so text or progress from an earlier notification does
	 * not carry over.
	 */
	public NotifyManager setContents(int iconResource) {
		// Prepare intent which is triggered if the
		// notification is selected

		if (builder != null) {
			builder = null;
			builder = new NotificationCompat.Builder(context);
		} else {
			builder = new NotificationCompat.Builder(context);
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("main_action", "torrent_start");
		// Unique action per call, as in FtpReceiver, so the pending intent is not confused with an
		// older one.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		// Pending intent use to launch the activity when user click on the
		// notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentTitle(TITLE).setSmallIcon(iconResource).setOngoing(true)
				.setContentIntent(contentIntent);
		return this;
	}

	public NotifyManager setText(String subText) {
		builder.setContentText(subText);
		return this;
	}

	public NotifyManager setProgress(int percentage) {
		// Determinate bar with a maximum of 100, so percentage is expected in 0..100.
		builder.setProgress(100, percentage, false);
		return this;
	}

	public NotifyManager setNotify() {
		// Posting again under the same tag and id replaces the shown notification.
		manager.notify(TITLE, 0, builder.build());
		return this;
	}

	public void cancelNotify() {
		manager.cancel(TITLE, 0);
	}

	@Override
	public void OnTorrentCofingChange(IncTorrentFileConfig.CHANGE_TYPE changeType) {
		// Other change types leave the notification as it is.
		switch (changeType) {
		case REPLACE_HISTORY:
		case ADD_TORRENT:
		case DEL_TORRENT:
			refresh();
			break;
		default:
			break;
		}
	}

	public void refresh() {
		ArrayList<TorrentItem> list = TorrentService.getInstance().getTorrentThreadManager()
				.getTorrentItemList();

		int nDownload = 0;
		int nDetecting = 0;
		int nWaiting = 0;
		int nPause = 0;
		int nComplete = 0;

		// 상태별 토렌트 개수를 센다
		for (TorrentItem torrentItem : list) {
			// States outside these five are not counted.
			switch (torrentItem.history.getState()) {
			case COMPLETED:
				nComplete++;
				break;
			case DOWNLOADING:
				nDownload++;
				break;
			case INIT:
				nDetecting++;
				break;
			case PAUSE:
				nPause++;
				break;
			case WAIT:
				nWaiting++;
				break;
			default:
				break;
			}
		}

		// If every torrent is completed or paused (or the list is empty), the notification is
		// removed.
		if (nDownload + nDetecting + nWaiting == 0) {
			cancelNotify();
		} else {

			// Builds "label:count" parts joined by commas, adding a comma only after a part
			// already written. Example: 2 downloading, 0 scanning, 1 waiting and 3 completed gives
			// "<downloading>:2,<waiting>:1,<completed>:3".
			StringBuffer sb = new StringBuffer();
			if (nDownload != 0) {
				sb.append(context.getString(R.string.torrent_list_downloading)).append(":")
						.append(nDownload);
			}
			if (nDetecting != 0) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(context.getString(R.string.torrent_list_disk_scanning)).append(":")
						.append(nDetecting);
			}
			if (nWaiting != 0) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(context.getString(R.string.fileshare_wait)).append(":")
						.append(nWaiting);
			}

			if (nComplete != 0) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(context.getString(R.string.torrent_list_completed)).append(":")
						.append(nComplete);
			}

			// With only waiting torrents active, the off icon is used; the normal icon needs at
			// least one downloading or scanning torrent.
			if (nDownload + nDetecting == 0) {
				setContents(R.drawable.ic_launcher_off).setText(sb.toString()).setNotify();
			} else {
				setContents(R.drawable.ic_launcher).setText(sb.toString()).setNotify();
			}

		}
	}

}
