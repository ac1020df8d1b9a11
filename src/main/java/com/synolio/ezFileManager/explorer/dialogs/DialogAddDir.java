/*
 * Shows a dialog asking for a new directory name and reports the result to an OnDialogListener,
 * tagged with the request type given at construction. Callers set the listener and any texts
 * through setText and setTextToast before the view is created, because onCreateView copies those
 * fields into the widgets only once. A trimmed, non-empty name confirmed by button or Enter closes
 * the dialog and goes to onDialogPositive. Cancel and back go to onDialogNegative. An empty name
 * only shows a toast and keeps the dialog open.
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

//디렉토리 추가 다이얼로그
@SuppressLint("ValidFragment")
public class DialogAddDir extends AbsDialog implements View.OnClickListener {

	private EditText etDir;
	private Button btnConfirm;
	private Button btnCancel;
	private TextView tvContent;
	private OnDialogListener listener;
	private String strConfirm;
	private String strCancel;
	private String strContent;
	private String strToast;
	private String strEt;

	public DialogAddDir(AbsActivity activity, int reqType) {
		super(activity, reqType);
	}

	public void setOnDialogListener(OnDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_file_add_dir, container, false);

		// 다이얼로그 on/off 버튼 셋팅
		btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// editText 셋팅, enter 키 리스너
		etDir = (EditText) v.findViewById(R.id.etDir);
		// Pressing Enter submits like the confirm button, but here the listener is called straight
		// after closeDialog with no delay. Returning true consumes the key event.
		etDir.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					String dirNm = etDir.getText().toString().trim();

					// The name was trimmed, so input of only spaces counts as empty. A message set
					// by setTextToast replaces the default toast text.
					if (dirNm.equalsIgnoreCase("")) {
						if (strToast == null) {
							Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_empty_folder_name), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity, strToast, Toast.LENGTH_LONG).show();
						}
					} else {
						closeDialog();
						listener.onDialogPositive(reqType, dirNm);
					}

					return true;
				}
				return false;
			}
		});

		// 내용 셋팅
		tvContent = (TextView) v.findViewById(R.id.tvContent);

		if (strContent != null) {
			tvContent.setText(strContent);
		}

		if (strCancel != null) {
			btnCancel.setText(strCancel);
		}

		if (strConfirm != null) {
			btnConfirm.setText(strConfirm);
		}

		// Prefills the field and puts the cursor at the end of the text.
		if (strEt != null) {
			etDir.setText(strEt);
			etDir.setSelection(etDir.length());
		}

		return v;
	}

	public void setText(String strContent, String strConfirm, String strCancel) {
		this.strConfirm = strConfirm;
		this.strCancel = strCancel;
		this.strContent = strContent;
	}

	public void setTextToast(String msg) {
		this.strToast = msg;
	}

	public void setText(String strContent, String strConfirm, String strCancel, String strEt) {
		this.setText(strContent, strConfirm, strCancel);
		this.strEt = strEt;
	}

	public void onClick(final View v) {

		final String dirNm = etDir.getText().toString().trim();

		// Only the confirm button is blocked by an empty name, so cancel with an empty field still
		// closes the dialog and calls onDialogNegative.
		if (dirNm.equalsIgnoreCase("") && v.getId() == R.id.btnConfirm) {
			if (strToast == null) {
				Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_empty_folder_name), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, strToast, Toast.LENGTH_LONG).show();
			}
		} else {

			// The listener call is posted to run 100 ms after closeDialog instead of inline, so it
			// runs after this click handler has returned.
			closeDialog();

			new Handler().postDelayed(new Runnable() { //delay 다이얼로그 close 시
				public void run() {
					switch (v.getId()) {
						case R.id.btnConfirm:
							listener.onDialogPositive(reqType, dirNm);
							break;
						case R.id.btnCancel:
							listener.onDialogNegative(reqType);
							break;
					}

				}
			}, 100);
		}
	}

	public void onBackCancel() {
		closeDialog();
		new Handler().postDelayed(new Runnable() { //delay 다이얼로그 close 시
			public void run() {
				listener.onDialogNegative(reqType);
			}
		}, 100);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Forces the soft keyboard hidden on the activity window once the dialog view is gone,
		// since the name field may have opened it.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
