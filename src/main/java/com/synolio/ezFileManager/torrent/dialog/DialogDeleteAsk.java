/*
 * Asks the user to confirm deleting one or more torrent items, with check boxes choosing whether
 * to remove the torrent and its data. The view shows the first item's torrent file name, plus a
 * count of the remaining items when more than one is selected. Every button press and back cancel
 * closes the dialog first, then notifies the listener about 100 ms later through a Handler.
 */
package com.synolio.ezFileManager.torrent.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class DialogDeleteAsk extends AbsDialog implements View.OnClickListener {
	public interface OnDeleteAskListener {
		public void onConfirm(boolean isTorrent, boolean isData);
		public void onCancel();
	}
	
	private OnDeleteAskListener listener;
	/**
	 * Supplied by the caller; onCreateView reads index 0, so it must hold at least one item.
	 */
	private ArrayList<TorrentItem> tList = null;
	private TextView tvContent;
	private CheckBox cbTorrent, cbData;
	private Button btnCancel, btnConfirm;
	
	public DialogDeleteAsk(AbsActivity _activity, ArrayList<TorrentItem> _sel, int requireType) {
		super(_activity, requireType);
		tList = _sel;
	}
	
	public void setOnDeleteAskListener(OnDeleteAskListener l) {
		listener = l;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.dialog_torrent_delete, container, false);

		tvContent = (TextView) content.findViewById(R.id.tvContent);
		cbTorrent = (CheckBox) content.findViewById(R.id.cbTorrent);
		cbData = (CheckBox) content.findViewById(R.id.cbData);
		btnCancel = (Button) content.findViewById(R.id.btnCancel);
		btnConfirm = (Button) content.findViewById(R.id.btnConfirm);

		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);

		// Keeps the text after the last '/': "/sdcard/a/b.torrent" gives "b.torrent"; with no
		// slash, lastIndexOf is -1 and the whole path is kept.
		String fileName = tList.get(0).history.getTorrentFilePath().substring(tList.get(0).history.getTorrentFilePath().lastIndexOf("/") + 1);
		if(tList.size() == 1)
			tvContent.setText(fileName);
		else
			tvContent.setText(fileName + String.format(activity.getResources().getString(R.string.torrent_delete_file_count), tList.size() - 1));

		return content;
	}
	
	@Override
	public void onBackCancel() {
		closeDialog();
		// The delayed runnable calls the listener unconditionally, so a listener must be set
		// before the dialog can be cancelled.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		}, 100);
	}

	@Override
	public void onClick(final View v) {
		closeDialog();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				switch (v.getId()) {
				case R.id.btnCancel:
					listener.onCancel();
					break;
				case R.id.btnConfirm:
					// The check box states are read when the delayed runnable runs, after
					// closeDialog has been called.
					listener.onConfirm(cbTorrent.isChecked(), cbData.isChecked());
					break;
				}
			}
		}, 100);
		
	}
}
