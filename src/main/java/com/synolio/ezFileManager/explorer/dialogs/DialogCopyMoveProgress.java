/*
 * Shows progress for long file operations, and the caller feeds it through one update method per
 * kind of operation: copy, move, delete, zip and unzip. Each method reads the matching result item
 * and writes the current file name, a count-and-size line and the progress bars. pbTotal tracks
 * the whole job and pbItem the current file, while zip and unzip update only pbTotal and replace
 * the title with their result type's string. The update methods write to views created in
 * onCreateView, so they must be called after it. Hide reports onDialogPositive with null data, and
 * cancel or back reports onDialogNegative, each 100 ms after closing.
 */
package com.synolio.ezFileManager.explorer.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.model.LocalCopyItem;
import com.synolio.ezFileManager.explorer.model.LocalDeleteItem;
import com.synolio.ezFileManager.explorer.model.LocalMoveItem;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;
import com.synolio.ezFileManager.explorer.model.LocalZipItem;
import com.synolio.ezFileManager.utils.Converter;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

//복사/이동/압축 진행 다이얼로그
@SuppressLint("ValidFragment")
public class DialogCopyMoveProgress extends AbsDialog implements View.OnClickListener {

	private Button btnHide;
	private Button btnCancel;
	private TextView tvFileName;
	private TextView tvProgress;
	private TextView tvTitle;
	/**
	 * Resolved from the resource id once in the constructor and applied in onCreateView.
	 */
	private final String title;
	private ProgressBar pbTotal;
	private ProgressBar pbItem;
	private OnDialogListener onDialogListener;

	public DialogCopyMoveProgress(AbsActivity activity, int reqType, int titleRes) {
		super(activity, reqType);
		title = activity.getString(titleRes);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_file_copy_progress, container, false);
		btnHide = (Button) v.findViewById(R.id.btnHide);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnHide.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		tvFileName = (TextView) v.findViewById(R.id.tvFileName);
		tvProgress = (TextView) v.findViewById(R.id.tvProgress);
		pbTotal = (ProgressBar) v.findViewById(R.id.pbTotal);
		pbItem = (ProgressBar) v.findViewById(R.id.pbItem);
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		return v;
	}

	public void onFileCopy(LocalCopyItem result) {
		try {
			tvFileName.setText(result.getCurFileName());

			long totalSize = result.getlTotalFileSize();
			String size;
			// Integer division truncates, so 1500 bytes shows as 1 KB, and 5,000,000 bytes shows
			// as 4 MB (5,000,000 / 1024 = 4882, then 4882 / 1024 = 4). The trailing spaces
			// separate the size from the percentage.
			if (totalSize < 1024) {
				size = totalSize + " B   ";
			} else if (totalSize < (1024 * 1024)) {
				size = (totalSize / 1024) + " KB   ";
			} else {
				size = (totalSize / 1024 / 1024) + " MB   ";
			}
			tvProgress.setText(result.getTotalFileCnt() + " / " + size + result.getiTotalProgress() + " %");

			pbTotal.setProgress(result.getiTotalProgress());
			pbItem.setProgress(result.getiCurrentProgress());
		} catch (Exception e) {}
	}

	public void onFileMove(LocalMoveItem result) {
		try {
			tvFileName.setText(result.getCurFileName());

			long totalSize = result.getlTotalFileSize();
			String size;
			if (totalSize < 1024) {
				size = totalSize + " B   ";
			} else if (totalSize < (1024 * 1024)) {
				size = (totalSize / 1024) + " KB   ";
			} else {
				size = (totalSize / 1024 / 1024) + " MB   ";
			}
			// The move line shows only the count and size, without the percentage that the copy
			// line adds.
			tvProgress.setText(result.getTotalFileCnt() + " / " + size);

			pbTotal.setProgress(result.getiTotalProgress());
			pbItem.setProgress(result.getiCurrentProgress());
		} catch (Exception e) {}
	}

	public void onFileDelete(LocalDeleteItem result) {
		try {
			// Delete shows the string resource of the current result type instead of a file name
			// or size.
			tvProgress.setText(activity.getString(result.getResultType().getResource()));

			pbTotal.setProgress(result.getiTotalProgress());
			pbItem.setProgress(result.getiCurrentProgress());
		} catch (Exception e) {}
	}

	public void onFileZip(LocalZipItem item) {
		try {
			tvTitle.setText(activity.getString(item.getResultType().getResource()));
			tvFileName.setText(item.getZipName());
			// Zip formats the size through Converter.sizeString instead of the inline B/KB/MB
			// steps used for copy and move.
			tvProgress.setText(item.getTotalFileCnt() + " / " + Converter.sizeString(item.getTotalFileSize()) + " " + item.getProgress() + " %");
			pbTotal.setProgress(item.getProgress());
		} catch (Exception e) {}
	}

	public void onFileUnZip(LocalUnZipItem item) {
		try {
			tvTitle.setText(activity.getString(item.getResultType().getResource()));
			// Only the file name part of the archive path is shown.
			tvFileName.setText(FilenameUtils.getName(item.getZipPath()));
			tvProgress.setText(item.getTotalFileCnt() + " / " + Converter.sizeString(item.getTotalFileSize()) + " " + item.getProgress() + " %");
			pbTotal.setProgress(item.getProgress());
		} catch (Exception e) {}
	}

	/**
	 * Hide and cancel both close the dialog. The listener call is posted 100 ms later, so it runs
	 * after this click handler returns.
	 */
	public void onClick(final View v) {
		closeDialog();

		new Handler().postDelayed(new Runnable() { //delay 다이얼로그 close 시
			public void run() {
				switch (v.getId()) {
					case R.id.btnHide:
						onDialogListener.onDialogPositive(reqType, null);
						break;
					case R.id.btnCancel:
						onDialogListener.onDialogNegative(reqType);
						break;
				}
			}
		}, 100);
	}

	public void setOnDialogListener(OnDialogListener onDialogListener) {
		this.onDialogListener = onDialogListener;
	}

	public void onBackCancel() {
		closeDialog();
		new Handler().postDelayed(new Runnable() { //delay 다이얼로그 close 시
			public void run() {
				onDialogListener.onDialogNegative(reqType);
			}
		}, 100);
	}
}
