/*
 * Collects the passphrase for a chosen device, either by scanning a QR code with the camera or by
 * typing it into a text field, then writes it into that device object and hands it to the
 * listener. The camera side runs through QrcodeManager: onResume builds it from the viewfinder and
 * surface created in onCreateView, so the view must exist first. onPause closes the camera again.
 * A decoded scan comes back as a message on callHandler. The scan, the Enter key and the OK button
 * all end the same way: close the dialog, set passphrase, call onConnect.
 */
package com.synolio.ezFileManager.transmission.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;
import com.google.zxing.client.android.QrcodeManager;
import com.google.zxing.client.android.ViewfinderView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class QRcodeScanDialog extends AbsDialog implements View.OnClickListener{

	private SurfaceHolder surfaceHolder;
	private QrcodeManager qrcodeManager;
	/**
	 * The passphrase is written into this object in place, so the caller's own DeviceInformation
	 * carries it when onConnect fires.
	 */
	private DeviceInformation selectDevice;
	private Handler callHandler;

	private ViewfinderView viewfinderView;
	private SurfaceView surfaceView;
	private EditText etWifiPass;

	private Button btnNo;
	private Button btnOk;

	private OnQRcodeScanDialogListener listener;

	public interface OnQRcodeScanDialogListener {
		void onCancel();
		void onConnect(DeviceInformation information);
	}

	public void setOnQRcodeScanDialogListener(OnQRcodeScanDialogListener listener) {
		this.listener = listener;
	}

	public QRcodeScanDialog(AbsActivity mActivity, int reqId, DeviceInformation selectDevice) {
		super(mActivity, reqId);
		this.selectDevice = selectDevice;
		// Built in the constructor so it already exists when onResume passes it to QrcodeManager.
		// Only messages with what == 1 are handled; any other value is ignored.
		this.callHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// scan result: JSON carrying the wifi password
				case 1:
					try {
						// The payload is a JSON string with a "password" key, the format
						// Wd2WiFiSender.onWifiPassword encodes. Text that is not JSON throws here,
						// so the camera and dialog stay open. A missing key throws at the
						// getString call instead, after both have already been closed, and
						// onConnect is not called.
						JSONObject obj = new JSONObject((String)msg.obj);
						qrcodeManager.closeCameraManager();
						closeDialog();
						selectDevice.passphrase= obj.getString("password");
						listener.onConnect(selectDevice);
					} catch(JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_qrcode_camera, container, false);
		this.viewfinderView = (ViewfinderView) view.findViewById(R.id.viewfinder_view);
		this.surfaceView =  (SurfaceView) view.findViewById(R.id.preview_view);
		this.surfaceHolder = surfaceView.getHolder();

		this.etWifiPass = (EditText) view.findViewById(R.id.etWifiPass);
		// Enter submits the field just like the OK button does. Checking ACTION_DOWN means one key
		// press submits once, not again on key up. Returning true consumes the event.
		this.etWifiPass.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && 
						keyCode == KeyEvent.KEYCODE_ENTER) {
					String connectionKey = etWifiPass.getText().toString().trim();
					// The text is trimmed first, so input of only spaces counts as empty and shows
					// the toast rather than closing the dialog.
					if (!connectionKey.equalsIgnoreCase("")){
						closeDialog();
						selectDevice.passphrase= connectionKey;
						listener.onConnect(selectDevice);
					} else {
						Toast.makeText(activity, 
								activity.getString(R.string.fileshare_toast_input_key), 
								3000).show(); 
					}
					return true;
				} else {
					return false;
				}
			}
		});

		this.btnNo = (Button)view.findViewById(R.id.btnNo);
		this.btnNo.setOnClickListener(this);
		this.btnOk = (Button)view.findViewById(R.id.btnOk);
		this.btnOk.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new manager is built on every resume because onPause closes the camera. The viewfinder
		// gets the camera manager through QrcodeManager's static getter, not from this instance.
		this.qrcodeManager = new QrcodeManager(this.activity, this.viewfinderView, this.surfaceHolder, callHandler);
		this.viewfinderView.setCameraManager(QrcodeManager.getCameraManager());
	}

	@Override
	public void onPause() {
		super.onPause();
		this.qrcodeManager.closeCameraManager();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnNo:
			closeDialog();
			listener.onCancel();
			break;
		case R.id.btnOk:
			// Same check as the Enter-key path: trimmed, non-empty text closes the dialog and
			// connects, otherwise a toast asks for the key.
			String connectionKey = etWifiPass.getText().toString().trim();
			if (!connectionKey.equalsIgnoreCase("")){
				closeDialog();
				selectDevice.passphrase= connectionKey;
				listener.onConnect(selectDevice);
			} else {
				Toast.makeText(activity, activity.getString(R.string.fileshare_toast_input_key), 3000).show(); 
			}
			break;
		default: break;
		}
	}

	// 뒤로가기 버튼 누를시
	@Override
	public void onBackCancel() {
		// The back key counts as a cancel, the same as the No button.
		closeDialog();
		this.listener.onCancel();
	}

}
