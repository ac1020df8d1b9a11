/*
 * Runs the FTP screen's action bar. A help button opens the FTP advice dialog, and an on/off
 * switch starts and stops the server through FtpActivity, staying in step with FsService and the
 * Wi-Fi state. The home item toggles the activity's slide menu. A network-change callback turns
 * the switch off when Wi-Fi disconnects, which in turn stops the server.
 */
package com.synolio.ezFileManager.ftp.view;

import android.annotation.SuppressLint;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.synolio.ezFileManager.DialogAdvice;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.view.abstracts.AbsActionBar;
import com.synolio.ftpserver.service.FsService;
import com.synolio.ftpserver.service.NetworkMonitor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("NewApi") 
public class FtpActionBar extends AbsActionBar implements
		View.OnClickListener, SearchView.OnQueryTextListener, FsService.OnFsServiceListener {

	private final String tag = this.getClass().getSimpleName();
	private FtpActivity activity;
	
	private ImageButton ibtnHelp;
	private Switch swOnOff;

	private MenuItem searchItem;
	private SearchView searchView;

	public FtpActionBar(final FtpActivity activity) {
		super(activity);
		this.activity = activity;

		ibtnHelp = (ImageButton) acBar.getCustomView().findViewById(R.id.ibtnHelp);
		ibtnHelp.setOnClickListener(this);

		swOnOff = (Switch) acBar.getCustomView().findViewById(R.id.swOnOff);
		// Starts from the real server state, so a server that is already running shows as on.
		swOnOff.setChecked(FsService.isRunning());
		swOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// The toggled value is overridden, and the switch is set from the real server state.
			// With Wi-Fi, switching off, or any toggle while the server runs, stops it and shows
			// off. Switching on shows whether startFtp succeeded.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (ServiceManager.getInstance().isWifi()) {
					if (FsService.isRunning() || !isChecked) {
						buttonView.setChecked(false);

						activity.stopFtp();
					}else{
						buttonView.setChecked(activity.startFtp());
					}
				}else{
					// Without Wi-Fi the server never starts: either toggle leaves the switch off
					// and stops the server, and trying to turn it on also shows a toast.
					if (isChecked) {
						buttonView.setChecked(false);

						activity.stopFtp();
						Toast.makeText(activity, activity.getString(R.string.ftp_toast_wifi_disable), 5000).show();
					}else{
						buttonView.setChecked(false);
						activity.stopFtp();
					}
				}
			}
		});
		
		setTitle(R.string.ftp_server_title);
	}

	public void onClick(View view) {
		TorrentService.getInstance().getTorrentState();
		switch (view.getId()) {
		case R.id.ibtnHelp:
			DialogAdvice advice = new DialogAdvice(activity, 0, DialogAdvice.TYPE.FTP);
			advice.showDialog();
		default:
			break;
		}
	}

	@Override
	public Menu onCreateOptionsMenu(Menu menu) {
		Log.v(tag, "onCreateOptionsMenu ");
		return menu;
	}
	@Override
	public Menu onPrepareOptionsMenu(Menu menu) {
		return menu;
	}
	@Override
	public void onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		    // When the drawer is open, onDrawerClosed is called twice, first with true and then
		    // with false; otherwise onDrawerOpened(true) is called.
		    if (activity.getSlideMenu().isDrawerOpen()) {
		        activity.getSlideMenu().onDrawerClosed(true);
        		activity.getSlideMenu().onDrawerClosed(false);
		    } else {
		        activity.getSlideMenu().onDrawerOpened(true);
		    } 
			break;
		}
	}
	@Override
	public boolean onQueryTextSubmit(String searchReq) {
		// An empty query only shows a toast, and any other query collapses the search item.
		// Returning false leaves the SearchView's default handling in place.
		if (searchReq.equalsIgnoreCase("")) {
			Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_search), 3000).show();
		}else{
			try {
				searchReq = URLEncoder.encode(searchReq, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			MenuItemCompat.collapseActionView(searchItem);
		}
		return false;
	}
	@Override
	public boolean onQueryTextChange(String arg0) {
		return false;
	}
	/**
	 * Layout for the action bar's custom view; it must contain ibtnHelp and swOnOff for the
	 * constructor's lookups to succeed.
	 */
	@Override
	public int getCustomAcBarResource() {
		return R.layout.acbar_ftp;
	}
	@Override
	public void onNetworkChange(NetworkMonitor.NET_STATE net_state, boolean isWiFi) {
		switch (net_state) {
		case NETWORK_STATE_DISCONNECTED:
			// Unchecking fires the switch listener when the switch was on, and each of its
			// branches then calls stopFtp, so losing Wi-Fi stops the server.
			if (isWiFi) swOnOff.setChecked(false);
			break;

		default:
			break;
		}
		
	}

}
