/*
 * Runs the receiving side of a Wi-Fi Direct to Wi-Fi transfer: it searches for nearby devices
 * through the shared CommunicationService singleton and lets the user pick one to connect to.
 * Search results arrive in the inner DeviceUpdateCallBack, which refills the shared device list
 * and calls updateList. updateList then switches on the UI thread between three panels: a progress
 * panel with a seconds counter, the device list, or a stabilize panel shown when a finished search
 * found nothing. Tapping a device opens a QR-code scan dialog and then a connection request
 * dialog. The fragment is the service's direct-to-Wi-Fi listener from view creation until
 * onDestroyView, and onConnected hands over to a FileShare view.
 */
package com.synolio.ezFileManager.transmission.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.comm.ServiceManager.listeners.ComListener;
import com.synolio.comm.ServiceManager.listeners.DeviceUpdateListener;
import com.synolio.comm.ServiceManager.listeners.WifiDirectToWifiConnectionListener;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Wd2WifiReceiver extends AbsFragment implements WifiDirectToWifiConnectionListener, AdapterView.OnItemClickListener {

	private AbsActivity activity;
	private LinearLayout llPd, llList, llSafety;
	private TextView tvTimer;
	private Button btnStop, btnSafety, btnRestart, btnLvRestart;
	private ListView lvDevice;

	private DeviceUpdateCallBack deviceCallBack;
	private ComCallBack comCallBack;
	private ArrayList<DeviceInformation> arrayDeveice;
	private InAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (AbsActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These settings run in onCreate, so they are already in place when onCreateView first
		// starts discovery.
		CommunicationService.getInstance().setShareMode(false);
		CommunicationService.getInstance().setCommMode(3);

		comCallBack = new ComCallBack();

		// This list is refilled in place by DeviceUpdateCallBack and is never reassigned, and each
		// update is followed by notifyDataSetChanged in updateList.
		arrayDeveice = new ArrayList<DeviceInformation>();
		adapter = new InAdapter(getActivity(), arrayDeveice);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.fragment_transmission_wd_wi_receive, container, false);

		llPd = (LinearLayout) view.findViewById(R.id.llPd);
		tvTimer = (TextView) view.findViewById(R.id.tvTimer);
		btnStop = (Button) view.findViewById(R.id.btnStop);

		llSafety = (LinearLayout) view.findViewById(R.id.llSafety);
		btnSafety = (Button) view.findViewById(R.id.btnSafety);

		llList = (LinearLayout) view.findViewById(R.id.llList);
		lvDevice = (ListView) view.findViewById(R.id.lvDevice);
		btnLvRestart = (Button) view.findViewById(R.id.btnLvRestart);
		btnRestart = (Button) view.findViewById(R.id.btnRestart);

		lvDevice.setAdapter(adapter);
		lvDevice.setOnItemClickListener(this);

		// Stop ends the search and calls updateList(true), which shows the device list if anything
		// was found and the stabilize panel if nothing was.
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceCallBack.stopDiscovery();
				updateList(true);
			}
		});

		btnRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startDiscovery already clears the results and shows the progress panel with a
				// fresh counter, so the second updateList(false) gives the same panel.
				deviceCallBack.startDiscovery();
				updateList(false);
			}
		});

		btnLvRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceCallBack.startDiscovery();
				updateList(false);
			}
		});

		// The button stays disabled and relabelled, and btnRestart stays hidden, until
		// DeviceUpdateCallBack.onWifiStabilized restores them.
		btnSafety.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommunicationService.getInstance() != null) {
					CommunicationService.getInstance()
							.stableDirectDiscovery();
				}
				btnSafety.setText(activity
						.getString(R.string.fileshare_stabilizing));
				btnSafety.setEnabled(false);
				btnSafety.setBackgroundColor(Color.parseColor("#f5f5f5"));
				btnRestart.setVisibility(View.GONE);
			}
		});

		// deviceCallBack is null on first creation and again after onDestroyView, so a recreated
		// view re-registers the listener and restarts discovery.
		if (deviceCallBack == null) {
			CommunicationService.getInstance().setDirectToWifiConnectionListener(
					this);

			deviceCallBack = new DeviceUpdateCallBack();
			deviceCallBack.startDiscovery();
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (CommunicationService.getInstance() != null) {
			CommunicationService.getInstance().setDirectToWifiConnectionListener(
					null);
		}
		stopTimer();

		// Discovery is stopped before the callback is dropped, so the reset in the next line
		// leaves no search running for this view.
		deviceCallBack.stopDiscovery();
		deviceCallBack = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posts to the UI thread so it can be called from service callbacks. With stop true the timer
	 * always stops, and an empty list gives the stabilize panel while a non-empty one gives the
	 * device list. With stop false, a non-empty list gives the device list and stops the timer,
	 * and an empty list gives the progress panel and restarts the counter. For example, a search
	 * timeout with 0 devices leads to the stabilize panel.
	 */
	public void updateList(final boolean stop) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();

				if (stop) {
					stopTimer();
					if (arrayDeveice.size() == 0) {
						llSafety.setVisibility(View.VISIBLE);
						llList.setVisibility(View.GONE);
						llPd.setVisibility(View.GONE);
					}
					else {
						llSafety.setVisibility(View.GONE);
						llList.setVisibility(View.VISIBLE);
						llPd.setVisibility(View.GONE);
					}
				}
				else {
					if (arrayDeveice.size() > 0) {
						llPd.setVisibility(View.GONE);
						llList.setVisibility(View.VISIBLE);
						llSafety.setVisibility(View.GONE);
						stopTimer();
					}
					else {
						llPd.setVisibility(View.VISIBLE);
						llList.setVisibility(View.GONE);
						llSafety.setVisibility(View.GONE);
						startTimer();
					}
				}
			}
		});
	}

	/**
	 * Passed to connect in connectionDevice; every callback here only logs the mode and cause.
	 */
	private class ComCallBack implements ComListener {

		@Override
		public void onSuccess(int mode) {
			Log.i(tag, "onSuccess " + mode);
			switch (mode) {
			case 0:

				break;
			}
		}

		@Override
		public void onFailure(int mode, int cause) {
			Log.i(tag, "onFailure " + mode + ", " + cause);
			switch (mode) {
			case 0:

				break;
			}
		}

		@Override
		public void onTimeOver(int mode) {
			Log.i(tag, "onTimeOver " + mode);
			switch (mode) {
			case 0:

				break;
			}
		}
	}

	/**
	 * Closes the request dialog opened by connectionDevice, then asks the hosting activity to add
	 * a FileShare view under the tag "fs".
	 */
	@Override
	public void onConnected(boolean isClient, String clientName) {
		Log.i(tag, "onConnected " + isClient + " " + clientName);
		reqConDialog.closeDialog();

		activity.addView(new FileShare(activity, false, 3, clientName), "fs");
	}

	@Override
	public void onWifiAuthenticationError() {
		reqConDialog.closeDialog();
	}

	@Override
	public void onWifiPassword(final String password, final String netName) {

	}

	@Override
	public void onDeviceInfo(String myDeviceName) {

	}

	/**
	 * Each row shows only the device nickname.
	 */
	private class InAdapter extends AbsBaseAdapter<DeviceInformation> {

		public InAdapter(Activity activity, ArrayList<DeviceInformation> array) {
			super(activity, array);
		}

		@Override
		public View getConvertView(ViewGroup parent) {
			return inflater.inflate(R.layout.list_trans_deviceinfo, parent,
					false);
		}

		@Override
		public void setItem(View view, int position, DeviceInformation item) {
			final TextView tvName = (TextView) view.findViewById(R.id.tvName);
			
			tvName.setText(item.nickname);
		}
	}


	private ReqConnectionDialog reqConDialog;

	/**
	 * Discovery is stopped before the tapped item is read, so the list is not refilled while the
	 * dialog is open. Cancelling restarts discovery, which clears the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		deviceCallBack.stopDiscovery();
		DeviceInformation item = arrayDeveice.get(position);

		QRcodeScanDialog dialog = new QRcodeScanDialog(activity, 0, item);
		dialog.setOnQRcodeScanDialogListener(new QRcodeScanDialog.OnQRcodeScanDialogListener() {

			@Override
			public void onConnect(DeviceInformation item) {
				connectionDevice(item);
			}

			@Override
			public void onCancel() {
				deviceCallBack.startDiscovery();
			}
		});

		dialog.showDialog();
	}


	/**
	 * Starts the connection and shows a dialog naming the chosen device and this device's own
	 * name. The dialog is kept in reqConDialog so onConnected and onWifiAuthenticationError can
	 * close it, and cancelling it restarts discovery.
	 */
	private void connectionDevice(DeviceInformation item) {
		CommunicationService.getInstance().connect(item, comCallBack);

		String send = item.nickname;
		String receive = CommunicationService.getInstance().getDeviceName();

		reqConDialog = new ReqConnectionDialog(activity, 0, send, receive);
		reqConDialog
				.setOnReqConnectionDialogListener(new ReqConnectionDialog.OnReqConnectionDialogListener() {

					@Override
					public void onCancel() {
						deviceCallBack.startDiscovery();
					}
				});

		reqConDialog.showDialog();
	}

	private class DeviceUpdateCallBack implements DeviceUpdateListener {

		/**
		 * Clears the old results first, so the progress panel and counter show before the service
		 * is asked to search. If the service instance is null, only the panel is reset.
		 */
		public void startDiscovery() {
			Log.v(tag, "startDiscovery");

			arrayDeveice.clear();
			updateList(false);

			if (CommunicationService.getInstance() != null) {
				CommunicationService.getInstance().discovery(this);
			}
		}

		public void stopDiscovery() {
			Log.v(tag, "stopDiscovery");

			if (CommunicationService.getInstance() != null) {
				CommunicationService.getInstance().stopDiscovery();
			}
		}

		@Override
		public void onUpdateList(ArrayList<DeviceInformation> arrayList) {
			Log.v(tag, "onUpdateList " + arrayList);
			arrayDeveice.clear();
			arrayDeveice.addAll(arrayList);
			updateList(false);
		}

		@Override
		public void onDiscoveryFailure(int reason) {
			Log.v(tag, "onDiscoveryFailure " + reason);
			startDiscovery();
		}

		@Override
		public void onTimeOut() {
			stopDiscovery();
			updateList(true);
		}

		@Override
		public void onStartStablize() {
			
		}
		
		@Override
		public void onWifiStabilized() {
			btnSafety.setEnabled(true);
			btnSafety.setBackgroundResource(R.drawable.sel_b04);
			btnSafety.setText(activity
					.getString(R.string.fileshare_stabilize));
			btnRestart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels any running timer first, and each start builds a new task, so the counter restarts.
	 * It ticks immediately and then every 1000 ms.
	 */
	public void startTimer() {
		if (timer != null) {
			stopTimer();
		}

		timer = new Timer();
		timer.schedule(addTask(), 0, 1 * 1000);
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * cnt belongs to this task and is incremented on the UI thread, so the label reads 1 plus the
	 * seconds suffix at the first tick and 3 at the third.
	 */
	private TimerTask addTask() {
		TimerTask task = new TimerTask() {
			int cnt = 0;

			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						tvTimer.setText(String.valueOf(++cnt)
								+ activity.getResources().getString(
										R.string.fileshare_second));
					}
				});
			}
		};
		return task;
	}

	/**
	 * Null whenever no counter is running; stopTimer cancels it and sets it back to null.
	 */
	private Timer timer;

}
