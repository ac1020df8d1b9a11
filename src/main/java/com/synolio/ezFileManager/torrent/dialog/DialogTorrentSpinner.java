/*
 * Shows a single-choice AlertDialog for one torrent setting, with the row at position checked when
 * it opens. Tapping any row closes the dialog and passes the request type given to the constructor
 * and the tapped index to the listener. No confirm button is added, so a tap is the choice.
 */
package com.synolio.ezFileManager.torrent.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

/**
 * Picks one of the choices of a torrent setting; the listener gets the request type and the
 * index of the choice.
 */
@SuppressLint("ValidFragment")
public class DialogTorrentSpinner extends AbsDialog {
	public interface OnDialogTorrentSpinnerListener {
		public void onSpinnerConfirm(int req, int result);
	}

	private String title;
	private String[] items;
	private int position;
	private OnDialogTorrentSpinnerListener listener;

	public DialogTorrentSpinner(AbsActivity activity, int reqType, String title, String[] items, int position,
			OnDialogTorrentSpinnerListener listener) {
		super(activity, reqType);
		this.title = title;
		this.items = items;
		this.position = position;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(activity).setTitle(title)
				.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is closed before the listener is called.
						closeDialog();
						listener.onSpinnerConfirm(reqType, which);
					}
				}).create();
	}

	@Override
	public void onBackCancel() {
		// Back only closes the dialog; the listener is not called, so no choice is reported.
		closeDialog();
	}
}
