/*
 * A three-way choice dialog (cancel, continue, or overlap) with a check box, whose state goes
 * along with whichever choice is made. The text must be set with setContentText before the view is
 * created, because it is only applied in onCreateView. Each button closes the dialog and then
 * tells the listener the choice. If no listener is set, the buttons and the back key do nothing
 * and the dialog stays open.
 */
package com.synolio.ezFileManager.transmission.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

@SuppressLint("ValidFragment")
public class ReqDownloadCheckDialog extends AbsDialog implements View.OnClickListener{

	private CheckBox cbAll;
	private TextView tvContent;

	private String content;


	private OnDialogListener listener;


	public interface OnDialogListener {
		void onDialogCancel(boolean isCheckAll);
		void onDialogContinue(boolean isCheckAll);
		void onDialogOverlap(boolean isCheckAll);
	}

	/**
	 * Read only in onCreateView, so calling this after the view exists does not change the text
	 * shown.
	 */
	public void setContentText(String contentText) {
		this.content = contentText;
	}

	public void setOnDialogListener(OnDialogListener listener) {
		this.listener = listener;
	}

	public ReqDownloadCheckDialog(AbsActivity mActivity, int reqId){
		super(mActivity,reqId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_choice2, container, false);
		cbAll = (CheckBox) view.findViewById(R.id.cbAll);
		tvContent= (TextView)view.findViewById(R.id.tvContent);
		view.findViewById(R.id.btnLeft).setOnClickListener(this);
		view.findViewById(R.id.btnRight).setOnClickListener(this);
		view.findViewById(R.id.btnCenter).setOnClickListener(this);
		tvContent.setText(content);
		return view;
	}

	@Override
	public void onClick(View v) {
		// With no listener, the click is ignored and the dialog is not closed either.
		if(listener!=null){
			switch (v.getId()) {
			case R.id.btnLeft:
				closeDialog();
				listener.onDialogCancel(cbAll.isChecked());
				break;
			// The center button maps to continue and the right button to overlap, so the callbacks
			// do not follow the left-to-right order of the IDs.
			case R.id.btnCenter:
				closeDialog();
				listener.onDialogContinue(cbAll.isChecked());
				break;
			case R.id.btnRight:
				closeDialog();
				listener.onDialogOverlap(cbAll.isChecked());
				break;
			}
		}
	}

	@Override
	public void onBackCancel() {
		// The back key is reported as a cancel, with the current check box state, just like the
		// left button.
		if(listener!=null){
			closeDialog();
			listener.onDialogCancel(cbAll.isChecked());
		}
	}

}
