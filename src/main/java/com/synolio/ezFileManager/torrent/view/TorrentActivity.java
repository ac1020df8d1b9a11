/*
 * Hosts the torrent list screen. It wires the torrent action bar, slide menu and list fragment to
 * the shared TorrentService, and turns launch intents and file-picker results into
 * TorrentAddActivity starts. If no service instance exists, it opens MainActivity and finishes
 * without building the screen. As a service listener, it invalidates the options menu on every
 * state change so the action bar can rebuild it. Back in choice state returns to main state rather
 * than leaving.
 */
package com.synolio.ezFileManager.torrent.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.view.FileSelectActivity;
import com.synolio.ezFileManager.torrent.dialog.DialogMagnet;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentServiceListener;
import com.synolio.ezFileManager.torrent.view.abstracts.AbsTorrentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

public class TorrentActivity extends AbsTorrentActivity implements OnTorrentServiceListener{
	
	/**
	 * Intent extra key; its value, either KEY_TORRENT_ADD_PATH or KEY_TORRENT_ADD_MAGNET, selects
	 * how onNewIntentAction adds a torrent.
	 */
	public static final String ACTION = "torrent_action";
	public static final String KEY_TORRENT_ADD_PATH = "torrent_add_path";
	public static final String KEY_TORRENT_ADD_MAGNET = "torrent_add_magnet";

	
	/**
	 * Request codes matched in onActivityResult.
	 */
	public static final int REQ_ADD_TORRENT = 100;
	public static final int REQ_CHANGE_PATH = 101;
	
	private TorrentActionBar acBar;
	private AdView adView;
	
	private LinearLayout llBottom;
	
	private TorrentSlideMenu slideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_torrent_main);
		
		// When the service is missing, nothing is set up and adView stays null, which the null
		// checks in the ad lifecycle methods handle.
		if(TorrentService.getInstance() == null){
			Intent intent = new Intent(TorrentActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}else{
			TorrentService.addOnTorrentServiceListener((OnTorrentServiceListener)this);
			
			acBar = new TorrentActionBar(this);
			setActionBar(acBar);
			acBar.setTitle(R.string.torrent_main_title);
			
			
			slideMenu = new TorrentSlideMenu(this);
			setSlideMenu(slideMenu);
			
			llBottom = (LinearLayout)findViewById(R.id.llBottom);
			llBottom.setVisibility(View.GONE);
			
			// The slide menu listens for torrent file config changes until onDestroy removes it.
			TorrentService.getInstance().getTorrentFileConfig().addTorrentFileConfigListener(slideMenu);
			
			TorrentListFragment frg = new TorrentListFragment();
			// The tag joins the class name and hashCode so each fragment instance gets its own.
			addView(frg, frg.getClass().getSimpleName()+"_"+frg.hashCode());
			
			// Main state is set before the launch intent is handled, so the menu starts in main
			// mode.
			TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
			onNewIntentAction(getIntent());
			
			adView = EzFileManagerApplication.onCreateAdView(this);
		}
		
	}

	
	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}


	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);

	}
	
	 @Override
	  protected void onResume() 
	  {
	    super.onResume();
	    if(adView != null)
	    	adView.resume();
	  }

	   @Override
	  public void onPause() 
	  {
		   if(adView != null)
			   adView.pause();
		   super.onPause();
	  }

	   @Override
	  protected void onDestroy() 
	  {
		   if(adView != null)
			   adView.destroy();
		   super.onDestroy();
		   
			// Wrapped in a try because getInstance may return null when onCreate finished early;
			// any failure during removal is ignored.
			try {
				TorrentService.removeOnTorrentServiceListener((OnTorrentServiceListener) this);
				TorrentService.getInstance().getTorrentFileConfig().removeTorrentFileConfigListener(slideMenu);
				
			} catch (Exception ex) {}
			
			
		 EasyTracker.getInstance(this).activityStop(this);
	  }

	@Override
	public int getMainContainer() {
		return R.id.content_frame;
	}
	
	@Override
	public TorrentSlideMenu getTorrentSlideMenu(){
		return this.slideMenu;
	}

	@Override
	public void onTorrentServiceStart() {
		
	}

	@Override
	public void addTorrent() {
		Intent intent = new Intent(TorrentActivity.this, FileSelectActivity.class);
		intent.putExtra("FileSelectActivity_action", "key_select_file");
		// The picker starts in the Download folder of external storage and is given "torrent" as
		// its search value.
		intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download");
		intent.putExtra("search", "torrent");
		intent.putExtra("title", getString(R.string.torrent_add_view_title));
		
		startActivityForResult(intent, REQ_ADD_TORRENT);
	}
	
	
	@Override
	public void addTorrentPath(String[] path) {
		Intent intent1 = new Intent(TorrentActivity.this, TorrentAddActivity.class);
		// Paths are passed as a String array under torrent_path, which is the same key
		// onNewIntentAction uses for single paths.
		intent1.putExtra("torrent_path", path);
		startActivity(intent1);
	}

	
	@Override
	protected void onActivityResult(final int request, final int result, final Intent data) {
		Log.v(tag, "onActivityResult REQ : " + request + ", RESULT : " + result + ", data : "+ data);
		
		
		// Handling runs 100 ms later on the main thread. A successful add reads the sel_torrent
		// array, and a cancelled add is dropped. REQ_CHANGE_PATH results are forwarded to the
		// current fragment whatever the result code.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				if(result == RESULT_OK && request == REQ_ADD_TORRENT){
					String[] selTorrentPath = data.getStringArrayExtra("sel_torrent");
					addTorrentPath(selTorrentPath);
				}else if(request == REQ_CHANGE_PATH){
					getCurrentAFragment().onActivityResult(request, result, data);
				}	
			}
		}, 100);
		
		
	}
	
	@Override
	public void onTorrentStateType(IncTorrentService.STATE_TYPE stateType) {
		Log.v(tag,"onTorrentStateType "+stateType);
		// Invalidating makes the system recreate the options menu, so the action bar redraws for
		// the new state.
		supportInvalidateOptionsMenu();
		
	}
	
	@Override
	public void onBackPressed() {
		// In choice state, back only returns to main state; in main state it leaves normally.
		IncTorrentService.STATE_TYPE type = TorrentService.getInstance().getTorrentState();
		switch (type) {
		case TORRENT_MAIN_CHOICE:
			TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
			break;
		case TORRENT_MAIN:
			super.onBackPressed();
			break;
		}
	}
	
	/**
	 * Opens the given URI with a VIEW intent; the action bar uses this for its web search.
	 */
	public void startSearchText(String search){
		Uri uri = Uri.parse(search);
		Intent data = new Intent("android.intent.action.VIEW", uri);
		startActivity(data);
	}
	

	@Override
	public void onNewIntentAction(Intent intent) {
		// A path action opens TorrentAddActivity directly. A magnet action first shows
		// DialogMagnet, and only its onSuccess file path is added; cancel does nothing. A missing
		// or unknown action is ignored.
		String action = intent.getStringExtra(TorrentActivity.ACTION);
	
		if(action != null && action.equalsIgnoreCase(KEY_TORRENT_ADD_PATH)){
			String path = intent.getStringExtra("torrent_path");
			Intent intent1 = new Intent(TorrentActivity.this, TorrentAddActivity.class);
			intent1.putExtra("torrent_path", new String[]{path});
			
			startActivity(intent1);
			
			
		}else if(action != null && action.equalsIgnoreCase(KEY_TORRENT_ADD_MAGNET)){
			String magnet = intent.getStringExtra("magnet");
			DialogMagnet dialog = new DialogMagnet(TorrentActivity.this, 0, magnet);
			dialog.setOnDialogMagnetListener(new DialogMagnet.OnDialogMagnetListener() {
				
				@Override
				public void onSuccess(String filePath) {
					Intent intent1 = new Intent(TorrentActivity.this, TorrentAddActivity.class);
					intent1.putExtra("torrent_path", new String[]{filePath});
					startActivity(intent1);
				}
				
				@Override
				public void onCancel() {
				}
			});
			 
			dialog.showDialog();
		}
	}



}
