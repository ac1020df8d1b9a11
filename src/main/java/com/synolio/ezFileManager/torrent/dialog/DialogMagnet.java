/*
 * Fetches a .torrent file for either an http(s) URL or a magnet link and reports the saved path.
 * The constructor decides the link type and derives the file name. setOnDialogMagnetListener
 * creates the Handler and starts MagnetThread, so the download begins as soon as the listener is
 * set, independent of the view. The thread saves into the Download folder of external storage,
 * then posts either success or a failure toast through the handler. onBackCancel clears the
 * handler, and the thread checks it before posting, so results after a cancel are not delivered.
 */
package com.synolio.ezFileManager.torrent.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

@SuppressLint("ValidFragment")
public class DialogMagnet extends AbsDialog {
	public interface OnDialogMagnetListener {
		public void onSuccess(String fileFullName);
		public void onCancel();
	}
	
	/** 
	 * 交给逻辑层去处理的监听器。会执行到HttpURLConnection操作，视网络状况不同，这个过程所需时间不稳定，需要用handler
	 * 通过多线程的方式，完成整个操作时，通过这个监听器返回结果 
	 */
	private OnDialogMagnetListener listener;

	private TextView tvContent;
	private Button btnCancel;
	
	private MagnetThread thread;
	private boolean isMagnetLink = false;
	private String magnetUrl;
	private String fileName;
	private Handler handler;
	
	public DialogMagnet(AbsActivity _activity, int requireType, String _magnetUrl) {
		super(_activity, requireType);
		if (_magnetUrl.startsWith("http://") || _magnetUrl.startsWith("https://")) {
			// 一般链接
			isMagnetLink = false;
			magnetUrl = _magnetUrl;
			fileName = magnetUrl.substring(magnetUrl.lastIndexOf("/") + 1, magnetUrl.length());
		} else {
			// 磁铁链接
			isMagnetLink = true;
			magnetUrl = _magnetUrl;

			try {
				// 检测文件名
				if (!magnetUrl.contains("&dn=")) {
					// 没有 dn 部分的话，使用默认文件名
					fileName = "temp.torrent";
				} else {
					// The name runs from "&dn=" to the next parameter, or to the end.
					int start = magnetUrl.indexOf("&dn=") + 4;
					int end = magnetUrl.indexOf("&", start);
					// For "magnet:?xt=...&dn=My%20File&tr=...", start is just past "&dn=", end is
					// at "&tr", and the name "My%20File" decodes to "My File". A dn placed right
					// after '?' is not matched, because the search needs a leading '&'.
					fileName = magnetUrl.substring(start, end < 0 ? magnetUrl.length() : end);
					fileName = URLDecoder.decode(fileName, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If decoding fails, the whole link becomes the file name.
				fileName = magnetUrl;
			}
		}
	}
	
	/**
	 * Each call starts a new download thread, and onBackCancel needs handler, thread and listener,
	 * so this must be called before any cancel.
	 */
	public void setOnDialogMagnetListener(OnDialogMagnetListener l) {
		listener = l;
		handler = new Handler();
		thread = new MagnetThread();
		thread.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.dialog_torrent_magnet, container, false);

		tvContent = (TextView) content.findViewById(R.id.tvContent);
		tvContent.setText(magnetUrl);

		btnCancel = (Button) content.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackCancel();
			}
		});
		
		return content;
	}

	@Override
	public void onBackCancel() {
		closeDialog();
		listener.onCancel();
		handler = null;
		thread.interrupt();
	}
	
	class MagnetThread extends Thread {
		public void run() {
			// fileName comes from the link and may contain '/' or ".."; the canonical-path check
			// below rejects any path that resolves outside Download.
			final String torrentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + fileName + ".torrent";
			try {
				File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Download");
				// The trailing separator stops a sibling folder such as "DownloadX" from passing
				// the prefix test.
				if (!new File(torrentPath).getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
					Log.v(tag, ">>> result error");
					postFailure();
					return;
				}

				URL url;
				HttpURLConnection conn;
				if (isMagnetLink) {
					// Magnet links go to a conversion service whose base URL can be overridden by
					// this system property; the link is appended as it is.
					String apiUrl = System.getProperty("ezfilemanager.magnet.url", "http://203.0.113.10:48088") + "?magnetlink=" + magnetUrl;
					url = new URL(apiUrl);
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(2 * 60 * 1000);	// 2분
					conn.connect();
				} else {
					url = new URL(magnetUrl);
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("GET");
					// The direct branch does not call connect(); getResponseCode below opens the
					// connection.
					conn.setConnectTimeout(15 * 1000);	// 15초
				}
				
				File file = new File(torrentPath);
				file.createNewFile();
				
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.v(tag, ">>> result ok");
					FileOutputStream fileOutput = new FileOutputStream(file);
					InputStream inputStream = conn.getInputStream();

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// Copies 1 KB at a time; read returns -1 at end of stream, which ends the
					// loop.
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
					inputStream.close();
					fileOutput.close();
					
					// 성공시
					if (handler != null) {
						// The runnable runs on the looper of the thread that called
						// setOnDialogMagnetListener.
						handler.post(new Runnable() {
							public void run() {
								listener.onSuccess(torrentPath);
								closeDialog();
							}
						});
					}
				} else {
					Log.v(tag, ">>> result error");
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								closeDialog();
								Toast.makeText(activity, activity.getString(R.string.torrent_toast_magnet_download_fail), 3000).show();
							}
						});
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				postFailure();
			} catch (IOException e) {
				e.printStackTrace();
				postFailure();
			}	
		}

		/**
		 * Shared failure path for a path outside Download, a malformed URL or an I/O error; it
		 * shows the same toast as a non-OK response.
		 */
		private void postFailure() {
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						closeDialog();
						Toast.makeText(activity, activity.getString(R.string.torrent_toast_magnet_download_fail), 3000).show();
					}
				});
			}
		}
	}
}
