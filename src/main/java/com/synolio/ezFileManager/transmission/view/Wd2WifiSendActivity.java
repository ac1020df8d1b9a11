/*
 * Hosts either the sending or the receiving screen of a Wi-Fi Direct to Wi-Fi transfer. onCreate
 * sets up an action bar with a help button, registers the activity as a CommunicationService
 * listener and starts the service. When the service reports START_SERVICE, the launching intent
 * goes to onNewIntent, and onNewIntentAction adds a Wd2WiFiSender or a Wd2WifiReceiver depending
 * on the ACTION extra. Whichever of those two fields is set picks the help dialog and the wording
 * of the exit prompt. Back and home both lead to a confirmation that stops discovery, destroys the
 * service and finishes; onDestroy also destroys the service and removes the listener.
 */
package com.synolio.ezFileManager.transmission.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.DialogAdvice;
import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogAsk;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class Wd2WifiSendActivity extends AbsActivity implements CommunicationService.OnCommunicationServiceListener {

	/**
	 * Extra key naming the screen to open; its value is compared case-insensitively with
	 * ACTION_SEND_WDWI or ACTION_RECEIVE_WDWI.
	 */
	public static final String ACTION = "wd2wifi_action";
	public static final String ACTION_SEND_WDWI = "send_wdwi";
	public static final String ACTION_RECEIVE_WDWI = "receive_wdwi";
	
	/**
	 * The file list is read as a string array list of paths, and the count as an int that defaults
	 * to 0 when absent.
	 */
	public static final String KEY_FILE_LIST = "key_file_list";
	public static final String KEY_FILE_COUNT = "key_file_cnt";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_slide);
		
		getSupportActionBar().setIcon(new ColorDrawable());
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
	
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT
				);
		View customNav = LayoutInflater.from(this).inflate(R.layout.acbar_transmission, null);
		getSupportActionBar().setCustomView(customNav, lp);
		
		ImageButton ibtnHelp = (ImageButton) customNav.findViewById(R.id.ibtnHelp);
		ibtnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The receiver is checked first; before either screen exists, a tap does nothing.
				if (wd2WifiReceiver != null) {
					DialogAdvice d = new DialogAdvice(Wd2WifiSendActivity.this, 0, DialogAdvice.TYPE.FILE_SHARE_RECEIVE);
					d.showDialog();
				}
				else if (wd2WifiSender != null) {
					DialogAdvice d = new DialogAdvice(Wd2WifiSendActivity.this, 0, DialogAdvice.TYPE.FILE_SHARE_SEND);
					d.showDialog();
				}
			}
		});
		
		// The listener is added before startService; onStartService later uses it to build the
		// screen from the intent.
		CommunicationService.addOnCommunicationServiceListener(this);
		Intent comIntent = new Intent(this, CommunicationService.class);
		startService(comIntent);
		
		adView = EzFileManagerApplication.onCreateAdView(this);
	}

	@Override
    protected void onStart() {
		super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // While the screen is away, the service shows the transfer as a notification.
        if (CommunicationService.getInstance() != null) {
        	CommunicationService.getInstance().setAppState(false);
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Reverses the setAppState(false) made in onStart.
        if (CommunicationService.getInstance() != null) {
        	CommunicationService.getInstance().setAppState(true);
        }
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
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
	
    @Override
    protected void onDestroy() {
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    	
    	// The service is torn down on destroy as well as from the exit prompt, and the listener is
    	// removed.
    	if (CommunicationService.getInstance() != null) {
        	CommunicationService.getInstance().destroyService();
        }
    	CommunicationService.removeOnCommunicationServiceListener(this);
    }

    @Override
    public int getMainContainer() {
		return R.id.mainContainer;
	}
    
	private Wd2WifiReceiver wd2WifiReceiver;
	private Wd2WiFiSender wd2WifiSender;
	
	private AdView adView;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home goes through the same confirmation as back, and every item is reported as handled
		// by returning true.
		switch (item.getItemId()) {
		case android.R.id.home:
			onTransExit();
			break;
		}

		return true;
	}

	
	@Override
	public void onBackPressed() {
		onTransExit();
	}

	/**
	 * The title and message follow whether a sender exists, so the receiver wording is also used
	 * before either screen has been created. Only the positive choice stops discovery, destroys
	 * the service and finishes; the negative choice leaves everything running.
	 */
	public void onTransExit() {
		DialogAsk ask = new DialogAsk(this, 0);
		if (wd2WifiSender != null) {
			ask.setText(
				getResources().getString(R.string.explorer_menu_file_send), 
				getResources().getString(R.string.fileshare_stop_file_transfer),
				getResources().getString(R.string.explorer_popup_confirm), 
				getResources().getString(R.string.explorer_popup_cancel));	
		}
		else {
			ask.setText(
					getResources().getString(R.string.explorer_menu_file_receive), 
					getResources().getString(R.string.fileshare_stop_file_receive),
					getResources().getString(R.string.explorer_popup_confirm), 
					getResources().getString(R.string.explorer_popup_cancel));	
		}
		
		ask.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				CommunicationService.getInstance().stopDiscovery();
				CommunicationService.getInstance().destroyService();
				finish();
			}

			@Override
			public void onDialogNegative(int type) {

			}
		});
		ask.showDialog();
	}
	
	@Override
	public void onNewIntentAction(Intent intent) {
		if (intent != null) {
			if (intent.getStringExtra(ACTION) != null) {
				String action = intent.getStringExtra(ACTION);

				// The sender is created only once, so a repeated send intent only sets the title
				// again.
				if (action.equalsIgnoreCase(ACTION_SEND_WDWI)) {
					getSupportActionBar().setTitle(getString(R.string.explorer_menu_file_send));
					if (wd2WifiSender == null) {
						ArrayList<String> array = intent.getStringArrayListExtra(KEY_FILE_LIST);
						ArrayList<File> arrayFile = new ArrayList<File>();
						for (String item : array) {
							arrayFile.add(new File(item));
						}
						// KEY_FILE_COUNT defaults to 0 when the extra is missing.
						int totalSize = intent.getIntExtra(KEY_FILE_COUNT, 0);

						wd2WifiSender = new Wd2WiFiSender(this, array, totalSize);
						addView(wd2WifiSender, wd2WifiSender.getClass().getCanonicalName() + "_" + wd2WifiSender.hashCode());
					}
				}
				else if (action.equalsIgnoreCase(ACTION_RECEIVE_WDWI)) {
					getSupportActionBar().setTitle(getString(R.string.explorer_menu_file_receive));
					// The receiver is created only once and added under the fixed tag "test".
					if (wd2WifiReceiver == null) {
						wd2WifiReceiver = new Wd2WifiReceiver();
						addView(wd2WifiReceiver, "test");	
					}
				}
			}
		}
	}
	
	@Override
	public void onStartService(CommunicationService.EVENT_TYPE type) {
		switch (type) {
		// Only START_SERVICE is handled, and other event types are ignored.
		case START_SERVICE:
			onNewIntent(getIntent());
			break;
		}
	}
}
