/*
 * Shows a yes/no question dialog with a title, a message, two buttons and an optional checkbox
 * row, and reports the choice to an OnDialogListener under the request type given at construction.
 * Texts from setText and setCbText must be set before the view is created, since onCreateView
 * reads them once. NORMAL hides the checkbox row, while CHECK_BOX shows it with the strCb text.
 * Confirm calls onDialogPositive with null data, and cancel and back call onDialogNegative, each
 * 100 ms after closing.
 */
package com.synolio.ezFileManager.explorer.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

//Ask 다이얼로그
@SuppressLint("ValidFragment")
public class DialogAsk extends AbsDialog implements View.OnClickListener {

	private Button btnConfirm;
	private Button btnCancel;
	private CheckBox cb;
	private TextView tvTitle;
	private TextView tvContent;
	private TextView tvCbContent;
	private LinearLayout lyCb;
	private OnDialogListener listener;
	private String strConfirm;
	private String strCancel;
	private String strTitle;
	private String strContent;
	private String strCb;
	/**
	 * Stays NORMAL when the two-argument constructor is used.
	 */
	private VIEW_TYPE viewType = VIEW_TYPE.NORMAL;

	public static enum VIEW_TYPE {
		NORMAL, CHECK_BOX
	}

	public DialogAsk(AbsActivity activity, int reqType) {
		super(activity, reqType);
	}

	public DialogAsk(AbsActivity activity, int reqType, VIEW_TYPE viewType) {
		this(activity, reqType);
		this.viewType = viewType;
	}

	public void setOnDialogListener(OnDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_file_asking, container, false);

		btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvContent = (TextView) v.findViewById(R.id.tvContent);

		// A null field keeps the text defined in the layout.
		if (strTitle != null) {
			tvTitle.setText(strTitle);
		}

		if (strContent != null) {
			tvContent.setText(strContent);
		}

		if (strCancel != null) {
			btnCancel.setText(strCancel);
		}

		if (strConfirm != null) {
			btnConfirm.setText(strConfirm);
		}

		cb = (CheckBox) v.findViewById(R.id.cb);
		tvCbContent = (TextView) v.findViewById(R.id.tvCbContent);
		lyCb = (LinearLayout) v.findViewById(R.id.lyCb);

		switch (viewType) {
			case NORMAL:
				lyCb.setVisibility(View.GONE);
				break;
			case CHECK_BOX:
				lyCb.setVisibility(View.VISIBLE);
				tvCbContent.setText(strCb + "");
				break;
		}

		return v;
	}

	public void setText(String strTitle, String strContent, String strConfirm, String strCancel) {
		this.strTitle = strTitle;
		this.strConfirm = strConfirm;
		this.strCancel = strCancel;
		this.strContent = strContent;
	}

	public void setCbText(String strCb) {
		this.strCb = strCb;
	}

	/**
	 * Reads the live checkbox widget, so it works only after onCreateView has created the view.
	 */
	public boolean isCheckBox() {
		return cb.isChecked();
	}

	/**
	 * Both buttons close the dialog first. The listener call is posted 100 ms later, so it runs
	 * after this click handler returns.
	 */
	public void onClick(final View v) {
		closeDialog();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				switch (v.getId()) {
					case R.id.btnConfirm:
						listener.onDialogPositive(reqType, null);
						break;
					case R.id.btnCancel:
						listener.onDialogNegative(reqType);
						break;
				}
			}
		}, 100);
	}

	public void onBackCancel() {
		closeDialog();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				listener.onDialogNegative(reqType);
			}
		}, 100);
	}
}
