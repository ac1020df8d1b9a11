package com.synolio.ezFileManager.ftp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogAddDir;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.explorer.view.FileSelectActivity;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsSlideMenu;
import com.synolio.ftpserver.service.FsService;
import com.synolio.ftpserver.service.FsSettings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class FtpActivity extends AbsActivity {
	/**
	 * Registered with FsService in onCreate and removed again in onDestroy; the two calls must
	 * stay paired.
	 */
	private FtpActionBar acBar;
	private FtpSlideMenu slideMenu;

	private LinearLayout lyPassword;
	private LinearLayout lyUsername;
	private LinearLayout lyPort;
	private Button btnDir;
	private TextView tvIp;
	private TextView tvPort;
	private TextView tvUsername;
	private TextView tvPassword;
	private TextView tvDir;
	private LinearLayout lyTitle;
	private LinearLayout lyPc;
	/**
	 * Visible only in the editable, stopped layout and hidden in the running layout, together with
	 * the folder button.
	 */
	private ImageView iv1, iv2, iv3;
	/**
	 * Can be null, so every ad lifecycle call below checks it first.
	 */
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sliding목록을 만들어준다.
		setContentView(R.layout.activity_ftp);
		// Built before setSlideMenu below, because that call receives this instance.
		slideMenu = new FtpSlideMenu(this);

		// 활성화 여부에 따라 상단 레이아웃이 바뀌는 ActionBar를 설정한다.
		acBar = new FtpActionBar(this);
		this.setActionBar(acBar);

		// ==========================================//
		// add default attribute of NavigationDrawer
		setSlideMenu(slideMenu);

		FsService.addOnFsServiceListener(acBar);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvPassword = (TextView) findViewById(R.id.tvPassword);
		tvDir = (TextView) findViewById(R.id.tvDir);
		tvIp = (TextView) findViewById(R.id.tvIp);
		tvPort = (TextView) findViewById(R.id.tvPort);
		lyTitle = (LinearLayout) findViewById(R.id.lyTitle);
		lyPort = (LinearLayout) findViewById(R.id.lyPort);
		lyPc = (LinearLayout) findViewById(R.id.lyPC);
		lyUsername = (LinearLayout) findViewById(R.id.lyUsername);
		lyPassword = (LinearLayout) findViewById(R.id.lyPassword);
		btnDir = (Button) findViewById(R.id.btnDir);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		// The shared bottom bar is hidden on this screen.
		LinearLayout ll = (LinearLayout) findViewById(R.id.llBottom);
		ll.setVisibility(View.GONE);

		btnDir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the file selector in path-selection mode, starting at the current root
				// folder; request code 100 is matched in onActivityResult, which stores the chosen
				// folder.
				Intent intent = new Intent(FtpActivity.this,
						FileSelectActivity.class);
				intent.putExtra("FileSelectActivity_action",
						"key_select_path");
				intent.putExtra("path", FsSettings.getChrootDir(FtpActivity.this)
						.getAbsolutePath());
				startActivityForResult(intent, 100);
			}

		});

		// Username 부분을 눌렀을때, 바꾸는 부분
		lyUsername.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog is given a title, confirm and cancel labels, and the currently stored
				// username.
				final DialogAddDir dialog = new DialogAddDir(FtpActivity.this, 0);
				dialog.setText(getString(R.string.ftp_server_username),
						getString(R.string.explorer_popup_confirm),
						getString(R.string.explorer_popup_cancel),
						FsSettings.getUserName(FtpActivity.this));
				dialog.setTextToast("-이름을 입력하세요");
				dialog.setOnDialogListener(new OnDialogListener() {

					@Override
					public void onDialogPositive(int type, Object object) {
						// On confirm, the label and the stored setting are both updated with the
						// entered text; no further check is made here.
						FtpActivity.this.tvUsername.setText((String) object);
						FsSettings.setUserName(FtpActivity.this, (String) object);
					}

					@Override
					public void onDialogNegative(int type) {
					}
				});
				dialog.showDialog();

			}
		});
		// password부분 눌렀을 때 실행되는 부분..
		lyPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final DialogAddDir dialog = new DialogAddDir(FtpActivity.this, 0);
				dialog.setText(getString(R.string.ftp_server_password),
						getString(R.string.explorer_popup_confirm),
						getString(R.string.explorer_popup_cancel),
						FsSettings.getPassWord(FtpActivity.this));
				dialog.setTextToast("-비밀번호를 입력하세요");
				dialog.setOnDialogListener(new OnDialogListener() {

					@Override
					public void onDialogPositive(int type, Object object) {
						// Same flow as the username: the shown text and the stored password change
						// together.
						FtpActivity.this.tvPassword.setText((String) object);
						FsSettings.setPassWord(FtpActivity.this, (String) object);
					}

					@Override
					public void onDialogNegative(int type) {
					}
				});
				dialog.showDialog();

			}
		});

		// lyport 눌렀을 때 실행되는 부분
		lyPort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final DialogAddDir dialog = new DialogAddDir(FtpActivity.this, 0);
				// The title shows the accepted range so the user can see the bounds before typing.
				dialog.setText(getString(R.string.ftp_server_port) + " (1025 ~ 65534)",
						  getString(R.string.explorer_popup_confirm),
						  getString(R.string.explorer_popup_cancel),
						  String.valueOf(FsSettings.getPortNumber(FtpActivity.this)));
				dialog.setTextToast("-포트번호를 입력하세요");
				dialog.setOnDialogListener(new OnDialogListener() {

					@Override
					public void onDialogPositive(int type, Object object) {

						int portRange;
						try {
							portRange = Integer.parseInt((String) object);
						} catch (NumberFormatException e) {
							portRange = 0; // not a number: refused as out of range
						}
						// Inclusive range check on the parsed number: "2121" is saved, "80" and
						// "abc" (parsed as 0) show the out-of-range toast. The raw text is what
						// gets displayed and stored, so "02121" passes as 2121 but is saved as
						// typed.
						if (1025 <= portRange && portRange <= 65534) {
							FtpActivity.this.tvPort.setText((String) object);
							FsSettings.setPortNumber(FtpActivity.this, (String) object);
						} else {
							Toast.makeText(
									FtpActivity.this,
									getString(R.string.ftp_server_port_out_of_range)
											+ " (1025~65534)", 5000).show();
						}
					}

					@Override
					public void onDialogNegative(int type) {
					}
				});
				dialog.showDialog();

			}
		});
		// Labels start from the persisted settings each time the screen is created.
		tvPort.setText(String.valueOf(FsSettings.getPortNumber(this)));
		tvUsername.setText(FsSettings.getUserName(this));
		tvPassword.setText(FsSettings.getPassWord(this));
		tvDir.setText(FsSettings.getChrootDir(this).getAbsolutePath());

		// Repeats the startFtp and stopFtp layouts, so reopening the screen while the server runs
		// shows the locked, address-showing state.
		if (FsService.isRunning() == true) {
			lyTitle.setVisibility(View.VISIBLE);
			lyPc.setVisibility(View.VISIBLE);
			btnDir.setVisibility(View.GONE);

			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
			lyPassword.setEnabled(false);
			lyUsername.setEnabled(false);
			lyPort.setEnabled(false);
			tvIp.setText("ftp://" + FsService.getLocalInetAddress(this).getHostAddress() + ":"
					+ FsSettings.getPortNumber(this));
		} else {
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.VISIBLE);
			lyPassword.setEnabled(true);
			lyUsername.setEnabled(true);
			lyPort.setEnabled(true);
			btnDir.setVisibility(View.VISIBLE);
			lyTitle.setVisibility(View.GONE);
			lyPc.setVisibility(View.GONE);
		}

		// add ADView
		adView = EzFileManagerApplication.onCreateAdView(FtpActivity.this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause, the reverse of the order used in onResume.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		// Unregisters the action bar added in onCreate.
		FsService.removeOnFsServiceListener(acBar);
	}

	// ================================================================= //
	// Set the FTP function
	// ================================================================= //
	public boolean startFtp() {
		// Returns true only when the folder shown in tvDir exists and the start broadcast was
		// sent. Otherwise it shows a toast and leaves the layout unchanged. The folder comes from
		// the label text, which onCreate and onActivityResult keep equal to the stored root
		// folder.
		boolean state = false;
		File dir = new File(tvDir.getText().toString());
		if (dir.exists() == true) {
			Intent it = new Intent("com.synolio.ftpserver.ACTION_START_FTPSERVER");
			// FtpReceiver handles this action by posting the ongoing notification and starting
			// FsService. The layout switches at once, without waiting for the service.
			sendBroadcast(it);

			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
			lyPassword.setEnabled(false);
			lyUsername.setEnabled(false);
			lyPort.setEnabled(false);
			
			btnDir.setVisibility(View.GONE);

			// Same address format as in onCreate.
			tvIp.setText("ftp://" + FsService.getLocalInetAddress(this).getHostAddress()
					+ ":" + FsSettings.getPortNumber(this));
			lyTitle.setVisibility(View.VISIBLE);
			lyPc.setVisibility(View.VISIBLE);
			state = true;
		} else {

			Toast.makeText(this, "-경로가 잘못되었습니다.", 3000).show();
		}
		return state;
	}

	/**
	 * Restores the editable layout, then broadcasts the stop action, which FtpReceiver turns into
	 * cancelling the notification and stopping FsService. It does not check whether the server was
	 * running.
	 */
	public void stopFtp() {
		lyTitle.setVisibility(View.GONE);
		lyPc.setVisibility(View.GONE);

		btnDir.setVisibility(View.VISIBLE);

		iv1.setVisibility(View.VISIBLE);
		iv2.setVisibility(View.VISIBLE);
		iv3.setVisibility(View.VISIBLE);
		lyPassword.setEnabled(true);
		lyUsername.setEnabled(true);
		lyPort.setEnabled(true);
		Intent it = new Intent("com.synolio.ftpserver.ACTION_STOP_FTPSERVER");
		sendBroadcast(it);
	}

	@Override
	public int getMainContainer() {
		return R.id.content_frame;
	}

	/**
	 * New intents need no handling on this screen.
	 */
	@Override
	public void onNewIntentAction(Intent intent) {
	}

	public AbsSlideMenu getSlideMenu() {
		return slideMenu;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Reacts only to the folder-picker request with RESULT_OK. A cancelled pick leaves both
		// the label and the stored root folder as they were.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK)
		{
			tvDir.setText(data.getStringExtra("select_path")+"");
			FsSettings.setChrootDir(this, data.getStringExtra("select_path")+"");
		}
	}

}
