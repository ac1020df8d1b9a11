/*
 * Sends the selected files over the Wi-Fi Direct-to-Wi-Fi path. onCreate puts CommunicationService
 * into share mode and comm mode 3 and registers this fragment for connection events. onCreateView
 * shows the device name and starts discovery. When the service reports the network key, it is
 * shown both as text and as a QR code of JSON that QRcodeScanDialog reads. Once a peer connects,
 * discovery stops and a FileShare view opens with the chosen files. onDestroy unregisters the
 * listener and stops discovery.
 */
package com.synolio.ezFileManager.transmission.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.DataManager.FileSharingInformation;
import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.comm.ServiceManager.listeners.DeviceUpdateListener;
import com.synolio.comm.ServiceManager.listeners.WifiDirectToWifiConnectionListener;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;
import com.google.zxing.client.android.QrcodeManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Wd2WiFiSender extends AbsFragment implements WifiDirectToWifiConnectionListener{

	private AbsActivity activity;
	private DeviceUpdateCallBack deviceCallBack;

	private TextView tvDevice;
	private TextView tvPw;
	private ImageView ivQrCode;

	private int fileCnt;

	private ArrayList<File> fileList;

	/**
	 * Each path is wrapped in a File with no check that it exists; the files are read only when a
	 * connection arrives.
	 */
	public Wd2WiFiSender(AbsActivity act, ArrayList<String> selectPaths, int fileCnt){
		this.activity = act;
		this.fileList = new ArrayList<File>();
		for (String path : selectPaths) {
			this.fileList.add(new File(path));
		}
		this.fileCnt = fileCnt;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The modes and listener are set here, before onCreateView starts discovery, so connection
		// callbacks are in place before any peer can connect.
		CommunicationService.getInstance().setShareMode(true);

		CommunicationService.getInstance().setCommMode(3);

		CommunicationService.getInstance().setDirectToWifiConnectionListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_transmission_wd_wi_send, container ,false);

		this.tvDevice = (TextView)view.findViewById(R.id.tvDevice);
		this.tvPw = (TextView)view.findViewById(R.id.tvPw);
		this.ivQrCode = (ImageView)view.findViewById(R.id.ivQrCode);
		
		tvDevice.setText(CommunicationService.getInstance().getDeviceName()+"");

		// The null check stops a second discovery from starting when the view is rebuilt while the
		// fragment lives on. onDestroy clears the field so a new fragment instance starts fresh.
		if(deviceCallBack==null){
			deviceCallBack = new DeviceUpdateCallBack();
			// 디바이스 탐색 이벤트를 리스너 할당
			deviceCallBack.startDiscovery();		
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(CommunicationService.getInstance()!=null){
			CommunicationService.getInstance().setDirectToWifiConnectionListener(null);
		}

		deviceCallBack.stopDiscovery();
		deviceCallBack = null;
	}


	// 디바이스 갱신 및 탐지의 결과가 발동
	private class DeviceUpdateCallBack implements DeviceUpdateListener {

		/**
		 * The callback object itself is passed to discovery, so list, failure, timeout and
		 * stabilization events all come back to this inner class.
		 */
		public void startDiscovery(){
			Log.v(tag, "startDiscovery");
			if(CommunicationService.getInstance()!=null){
				//콜백객체 이벤트 등록
				CommunicationService.getInstance().discovery(this);
			}
		}

		public void stopDiscovery(){
			Log.v(tag, "stopDiscovery");
			if(CommunicationService.getInstance()!=null){
				// Discovery 중단
				CommunicationService.getInstance().stopDiscovery();
			}
		}

		@Override
		public void onUpdateList(ArrayList<DeviceInformation> deviceList) {
			Log.v(tag, "onUpdateList " + deviceList);
		}

		@Override
		public void onDiscoveryFailure(int reasonCode) {
			Log.v(tag, "onDiscoveryFailure "+reasonCode);
		}

		/**
		 * Discovery restarts on timeout, so it keeps searching until onConnected stops it.
		 */
		@Override
		public void onTimeOut() {
			startDiscovery();
		}

		/**
		 * A stabilized Wi-Fi link also restarts discovery.
		 */
		@Override
		public void onWifiStabilized() {
			startDiscovery();
		}
		@Override
		public void onStartStablize() {
			//nothing to do.		
		}
	}
	
	@Override
	public void onConnected(boolean isServer, String connDeviceName) {
		Log.i(tag, "onConnected " + isServer + " " + connDeviceName);

		// No more searching is needed once connected.
		this.deviceCallBack.stopDiscovery();

		// The same mode value 3 given to setCommMode is passed on, together with the name of the
		// connected device.
		FileShare transView = new FileShare(activity, true, 3, connDeviceName);
		ArrayList<FileSharingInformation> selectFileList = new ArrayList<FileSharingInformation>();

		// Each selected File becomes a FileSharingInformation in the same order, for the transfer
		// view.
		for(File file : this.fileList){
			selectFileList.add(new FileSharingInformation(file));
		}
		transView.setSelectFileList(selectFileList);
		this.activity.addView(transView, transView.toString());
	}

	@Override
	public void onWifiPassword(String connectionKey, String netName) {
		Log.d(tag, "NetName : "+netName);

		// The keys "wifiName" and "password" form the payload; QRcodeScanDialog reads only
		// "password" from it.
		JSONObject obj = new JSONObject();
		try {
			obj.put("wifiName", netName);
			obj.put("password", connectionKey);
		} catch(JSONException e) {
			e.printStackTrace();
		}

		//-- WifiPass
		this.tvPw.setText(connectionKey);

		//-- QrCode 
		QrcodeManager manager = new QrcodeManager(this.activity);
		// The whole JSON string is encoded, so the scanner gets the network name and the key in
		// one code.
		Bitmap bitmap  = manager.getQrcodeAsBitmap(obj.toString());
		this.ivQrCode.setImageBitmap(bitmap);

	}

	@Override
	public void onDeviceInfo(String deviceName){
		//nothing to do.
	}
	
	@Override
	public void onWifiAuthenticationError() {
		//nothing to do.
	}
}
