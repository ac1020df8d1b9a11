/*
 * Offers four choices for an item, rename with a new name, overlap, pass and cancel, and reports
 * each one to a CustomOnDialogListener instead of the shared OnDialogListener. setText supplies
 * the message and the current file name before the view is created. That name prefills the edit
 * field and is also what a rename must differ from. The MOVE view type hides the overlap button. A
 * rename by button or Enter needs a trimmed name that is non-empty and not equal, ignoring case,
 * to the original name. Otherwise a toast is shown and the dialog stays open.
 */
package com.synolio.ezFileManager.explorer.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

//복사 및 이동 Ask 다이얼로그
@SuppressLint("ValidFragment")
public class DialogCopyMoveAsk extends AbsDialog implements View.OnClickListener {

	private Button btnRename;
	private Button btnPass;
	private Button btnOverlap;
	private Button btnCancel;
	private TextView tvDialogAskContent;
	private CustomOnDialogListener customListener;
	private EditText etInput;
	private String strConfirm;
	private String strCancel;
	private String strContent;
	private String strFileName;
	private VIEW_TYPE viewType;

	public DialogCopyMoveAsk(AbsActivity activity, int reqType, VIEW_TYPE viewType) {
		super(activity, reqType);
		this.viewType = viewType;
	}

	public void setOnDialogListener(CustomOnDialogListener onDialogListener) {
		customListener = onDialogListener;
	}

	/**
	 * COPY and DEL keep all four buttons; only MOVE changes the layout.
	 */
	public enum VIEW_TYPE {
		COPY, MOVE, DEL
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_file_copy_ask, container, false);

		btnRename = (Button) v.findViewById(R.id.btnRename);
		btnOverlap = (Button) v.findViewById(R.id.btnOverlap);
		btnPass = (Button) v.findViewById(R.id.btnPass);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnRename.setOnClickListener(this);
		btnOverlap.setOnClickListener(this);
		btnPass.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		tvDialogAskContent = (TextView) v.findViewById(R.id.tvDialogAskContent);

		etInput = (EditText) v.findViewById(R.id.etInput);
		// strFileName comes from setText, so setText has to be called before the view is created.
		etInput.setText(strFileName);
		etInput.setSelection(etInput.length());

		etInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					String newName = etInput.getText().toString().trim();

					// The comparison ignores case. With an original name of Report.txt, typing
					// report.txt is rejected as unchanged.
					if (newName.equals("") || newName.equalsIgnoreCase(strFileName)) {
						Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_change_name), Toast.LENGTH_LONG).show();
					} else {
						// Unlike the button path, Enter calls onReName right after closeDialog,
						// without the 100 ms delay.
						closeDialog();
						customListener.onReName(newName);
					}
					return true;
				}
				return false;
			}
		});

		if (strContent != null)
			tvDialogAskContent.setText(strContent);

		if (viewType == VIEW_TYPE.MOVE) {
			btnOverlap.setVisibility(View.GONE);
		}

		return v;
	}

	public void setText(String strContent, String fileName) {
		this.strContent = strContent;
		strFileName = fileName;
	}

	public void onClick(final View v) {

		final String newName = etInput.getText().toString().trim();

		// The name check applies only to the rename button. Overlap, pass and cancel go ahead
		// whatever the field holds.
		if (v.getId() == R.id.btnRename && (newName.equals("") || newName.equalsIgnoreCase(strFileName))) {
			Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_change_name), Toast.LENGTH_LONG).show();
		} else {
			closeDialog();
			new Handler().postDelayed(new Runnable() { //delay 다이얼로그 close 시
				public void run() {
					switch (v.getId()) {
						case R.id.btnRename:
							customListener.onReName(newName);
							break;
						case R.id.btnOverlap:
							customListener.onOverlap();
							break;
						case R.id.btnPass:
							customListener.onPass();
							break;
						case R.id.btnCancel:
							customListener.onCancel();
							break;
					}
				}
			}, 100);
		}
	}

	public interface CustomOnDialogListener {
		void onReName(String newName);

		void onOverlap();

		void onPass();

		void onCancel();
	}

	/**
	 * Back is handled like the cancel button and reaches onCancel after the same 100 ms delay.
	 */
	public void onBackCancel() {
		closeDialog();
		new Handler().postDelayed(new Runnable() { //delay 다이얼로그 close 시
			public void run() {
				customListener.onCancel();
			}
		}, 100);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
