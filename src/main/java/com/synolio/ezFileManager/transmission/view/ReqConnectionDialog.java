/*
 * Shows a waiting dialog with the sender and receiver names and a seconds counter. A
 * java.util.Timer ticks once a second on its own thread, and setCount moves each tick onto the UI
 * thread to update the progress bar and label. onCreateView starts the timer; the cancel button or
 * onDestroyView stops it. The cancel button only closes the dialog, while the back key also calls
 * listener.onCancel.
 */
package com.synolio.ezFileManager.transmission.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class ReqConnectionDialog extends AbsDialog {

	private Timer timer;

	private String send;
	private String receive;

	private Button btnCancel;
	private TextView tvReceive;
	private TextView tvSend;
	private ProgressBar pbTotal;
	private TextView tvTimer;

	private OnReqConnectionDialogListener listener;

	public interface OnReqConnectionDialogListener {
		void onCancel();
	}

	public void setOnReqConnectionDialogListener(OnReqConnectionDialogListener listener) {
		this.listener = listener;
	}

	public ReqConnectionDialog(AbsActivity absActivity, int reqType, String send, String receive) {
		super(absActivity, reqType);
		this.send = send;
		this.receive = receive;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_wait, container,false);
		tvTimer = (TextView)v.findViewById(R.id.tvTimer);
		btnCancel = (Button)v.findViewById(R.id.btnCancel);
		tvReceive = (TextView)v.findViewById(R.id.tvReceive);
		tvSend = (TextView)v.findViewById(R.id.tvSend);
		pbTotal = (ProgressBar)v.findViewById(R.id.pbTotal);

		// Appending "" means a null name shows as the text "null" instead of being passed to
		// setText as null.
		tvReceive.setText(receive+"");
		tvSend.setText(send+"");

		startTimer();

		btnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				stopTimer();
				closeDialog();
			}
		});

		return v;
	}

	public void startTimer() {
		// A fresh Timer is created on each call, and onCreateView calls this each time the view is
		// built. onDestroyView cancels it.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			// The counter lives inside the task, so every new timer starts again from 0.
			int count = 0;

			@Override
			public void run() {
				setCount(++count);
			}
		};
		// The first run comes after 1000 ms and then one every 1000 ms, so after 5 seconds the
		// label reads 5 followed by the seconds suffix.
		timer.scheduleAtFixedRate(timerTask, 1000, 1000);
	}

	public void setCount(final int count) {
		// TimerTask.run runs on the Timer thread, and views may only be changed on the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The progress value is the elapsed seconds, so the bar's max from the layout
				// decides how many seconds fill it.
				pbTotal.setProgress(count);
				tvTimer.setText(count+activity.getResources().getString(R.string.fileshare_second));
			}
		});

	}

	public void stopTimer() {
		// Cancelling stops later ticks, but a tick already running may still post one last update.
		timer.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping here keeps ticks from reaching views that have been torn down.
		stopTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackCancel() {
		closeDialog();
		this.listener.onCancel();
	}

}
