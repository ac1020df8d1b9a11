/*
 * Settings screen that hosts one fragment showing storage usage for internal storage and, when
 * present, a microSD card, plus torrent download settings and a button that clears history. The
 * activity inflates its container layout, adds the fragment and attaches a banner ad whose pause,
 * resume and destroy it drives from its own lifecycle. Count, speed and peer settings are edited
 * through spinner dialogs, which report back to onSpinnerConfirm with request code 1, 2 or 3. The
 * checkboxes write straight into the shared torrent config object. The download folder is picked
 * in FileSelectActivity, started with request code 0; its result reaches the activity, which
 * forwards it to the current fragment.
 */
package com.synolio.ezFileManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolio.ezFileManager.explorer.dialogs.DialogAsk;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.view.FileSelectActivity;
import com.synolio.ezFileManager.torrent.dialog.DialogTorrentSpinner;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.utils.Converter;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;
import com.synolio.torrent.disk.SdcardMountInfo;
import com.google.android.gms.ads.AdView;

public class ConfigActivity extends AbsActivity {

	private AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Shows the up arrow without the app icon; a tap arrives as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		getSupportActionBar().setTitle(getString(R.string.settings_title));
				
		setContentView(R.layout.activity_no_slide);
		
		ConfigFragment frg = new ConfigFragment();
		
		// The tag is the fragment's simple class name joined by an underscore to its hash code.
		addView(frg, frg.getClass().getSimpleName()+"_"+frg.hashCode());	

		// Must come after setContentView, because onCreateAdView looks up R.id.ad_frame in this
		// activity's view hierarchy and adds the banner to it.
		adView = EzFileManagerApplication.onCreateAdView(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad is resumed after super.onResume, paused before super.onPause and destroyed before
		// super.onDestroy, so it is only active while the activity is.
		if(adView!=null) adView.resume();
	}

	@Override
	public void onPause() {
		if(adView!=null) adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(adView!=null)  adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntentAction(Intent intent) {		
		
	}
	
	@Override
	public int getMainContainer() {
		return R.id.mainContainer;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		Log.i(tag, "onActivityResult");
		// Every result is handed to the current fragment unchanged. ConfigFragment acts only on
		// request code 0, the folder picker.
		this.getCurrentAFragment().onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Home closes the whole settings screen; every other item gets the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = false;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Public and static, as the fragment manager requires of every fragment it adds.
	 */
	public static class ConfigFragment extends AbsFragment implements View.OnClickListener, DialogTorrentSpinner.OnDialogTorrentSpinnerListener
	{
		
		/**
		 * Storage usage rows. lyExternal is the whole microSD row and is hidden when no card path
		 * is found.
		 */
		private TextView tvLocalMemory, tvExternalMemory;
		private ProgressBar pdLocal, pdExternal;
		private LinearLayout lyExternal;
		
		/**
		 * Torrent setting buttons and the text views showing their current values; all are bound
		 * in onCreateView.
		 */
		private Button btnHistory,btnTrtMax, btnTrtSpeed, btnTrtPeer, btnTrtPath;
		private CheckBox cbWifi, cbCharge, cbBattery, cbShareName;
		private TextView tvPath, tvMax, tvSpeed, tvPeer;
		
		/**
		 * Host activity, kept in onAttach and used for strings, dialogs and starting the folder
		 * picker; it is set before onCreateView runs.
		 */
		private AbsActivity activity;
		
		public ConfigFragment() { }
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The host must be an AbsActivity, or this cast throws ClassCastException.
			this.activity = (AbsActivity)activity;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			View view = inflater.inflate(R.layout.fragment_torrent_config, container, false);

			tvLocalMemory = (TextView)view.findViewById(R.id.tvLocalMemory);
			pdLocal = (ProgressBar)view.findViewById(R.id.pdLocal);	
			lyExternal = (LinearLayout)view.findViewById(R.id.lyExternal);
			tvExternalMemory = (TextView)view.findViewById(R.id.tvExternalMemory);
			pdExternal = (ProgressBar)view.findViewById(R.id.pdExternal);
			
			// Used space as a whole percentage of the total. Any exception while computing it
			// leaves progress at 0.
			SDMemory.MemoryItem mItem = SDMemory.getMemoryItem(Environment.getExternalStorageDirectory().getAbsolutePath());
			int progress = 0;
			try {progress = (int)((mItem.totalSize-mItem.freeSize)/mItem.totalSize*100.0);} catch(Exception e) {}
			pdLocal.setProgress(progress);
			tvLocalMemory.setText(activity.getString(R.string.memory_usage_local)+" ( "+activity.getString(R.string.memory_usage_total)+" "+Converter.sizeString(mItem.totalSize)
			+" / "+activity.getString(R.string.memory_usage_available)+" "+Converter.sizeString(mItem.freeSize)+" )");
		
			String externalPath = SdcardMountInfo.getMicroSDCardDirectory();
			// The card row is filled only for a non-null, non-empty mount path; otherwise the row
			// is hidden.
			if(externalPath!=null&&!externalPath.equalsIgnoreCase("")) {		
				mItem = SDMemory.getMemoryItem(externalPath);
				progress = 0;
				try {progress = (int)((mItem.totalSize-mItem.freeSize)/mItem.totalSize*100.0);} catch(Exception e) {}
				pdExternal.setProgress(progress);
				tvExternalMemory.setText(activity.getString(R.string.memory_usage_sdcard)+" ( "+activity.getString(R.string.memory_usage_total)+" "+Converter.sizeString(mItem.totalSize)
						+" / "+activity.getString(R.string.memory_usage_available)+" "+Converter.sizeString(mItem.freeSize)+" )");			
			} else {
				lyExternal.setVisibility(View.GONE);
			}
					
			btnHistory = (Button)view.findViewById(R.id.btnHistory);
			
			tvSpeed = (TextView)view.findViewById(R.id.tvSpeed);
			
			btnHistory.setOnClickListener(this);

			// Torrent settings: each button opens its choices, the checkboxes set the holds.
			final IncTorrentFileConfig config = TorrentService.getInstance().getTorrentFileConfig();
			// The config instance fetched above is captured by the checkbox listener below, so
			// checkbox changes are written into that same object.
			tvMax = (TextView)view.findViewById(R.id.tvMax);
			tvPeer = (TextView)view.findViewById(R.id.tvPeer);
			tvPath = (TextView)view.findViewById(R.id.tvPath);
			// Each stored position is used as an index into its string array, so it must lie
			// within that array or showChoice throws.
			showChoice(tvMax, R.string.torrent_config_bandwidth_torrent_count, R.array.trt_down_max_array, config.getDownMaxPosition());
			showChoice(tvSpeed, R.string.torrent_config_bandwidth_speed, R.array.trt_down_speed_array, config.getDownSpeedPosition());
			showChoice(tvPeer, R.string.torrent_config_bandwidth_peer_count, R.array.trt_down_peer_array, config.getConPeerPosition());
			tvPath.setText(config.getDownloadPath());
			btnTrtMax = (Button)view.findViewById(R.id.btnTrtMax);
			btnTrtSpeed = (Button)view.findViewById(R.id.btnTrtSpeed);
			btnTrtPeer = (Button)view.findViewById(R.id.btnTrtPeer);
			btnTrtPath = (Button)view.findViewById(R.id.btnTrtPath);
			btnTrtMax.setOnClickListener(this);
			btnTrtSpeed.setOnClickListener(this);
			btnTrtPeer.setOnClickListener(this);
			btnTrtPath.setOnClickListener(this);
			cbWifi = (CheckBox)view.findViewById(R.id.cbWifi);
			cbCharge = (CheckBox)view.findViewById(R.id.cbCharge);
			cbBattery = (CheckBox)view.findViewById(R.id.cbBattery);
			// The saved states are applied before the listeners are attached at the end, so these
			// initial setChecked calls do not write back into config.
			cbWifi.setChecked(config.isOnlyWifi());
			cbCharge.setChecked(config.isCharge());
			cbBattery.setChecked(config.isBatteryLimit());
			cbShareName = (CheckBox)view.findViewById(R.id.cbShareName);
			cbShareName.setChecked(config.isShareName());
			// One listener serves all four boxes and dispatches by identity. Any box other than
			// wifi, charge and share name falls through to the battery limit.
			CompoundButton.OnCheckedChangeListener hold = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (button == cbWifi) config.setOnlyWifi(isChecked);
					else if (button == cbCharge) config.setCharge(isChecked);
					else if (button == cbShareName) config.setShareName(isChecked);
					else config.setBatteryLimit(isChecked);
				}
			};
			cbWifi.setOnCheckedChangeListener(hold);
			cbCharge.setOnCheckedChangeListener(hold);
			cbBattery.setOnCheckedChangeListener(hold);
			cbShareName.setOnCheckedChangeListener(hold);

			return view;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Home closes the host activity and reports the item as handled; other items go to the
			// superclass.
			boolean start = false;
			switch (item.getItemId()) {
			case android.R.id.home:
				activity.finish();
				start = true;
				break;
			default:
				start = super.onOptionsItemSelected(item);
				break;
			}
			return start;
		}


		@Override
		public void onClick(View v) {
			switch(v.getId()) {			
			case R.id.btnHistory:
				// The history is cleared only from the positive button; the negative callback does
				// nothing.
				DialogAsk ask = new DialogAsk(activity, 0);
				ask.setText(activity.getString(R.string.explorer_popup_delete_title)
						, activity.getString(R.string.explorer_config_delete_history)
						, activity.getString(R.string.explorer_popup_confirm)
						, activity.getString(R.string.explorer_popup_cancel));
			
				ask.setOnDialogListener(new OnDialogListener()
				{

					@Override
					public void onDialogPositive(int reqCode, Object result) {
						FileService.getInstance().getLocalFileConfig().removeAllLocalHistory();
					}

					@Override
					public void onDialogNegative(int reqCode) {
						
					}
					
				});

				ask.showDialog();
				break;
			// Request codes 1, 2 and 3 tell onSpinnerConfirm which setting answered. Each dialog
			// opens on the position currently stored in the config.
			case R.id.btnTrtMax:
				new DialogTorrentSpinner(activity, 1, getString(R.string.torrent_config_bandwidth_torrent_count), getResources().getStringArray(R.array.trt_down_max_array),
						TorrentService.getInstance().getTorrentFileConfig().getDownMaxPosition(), this).showDialog();
				break;
			case R.id.btnTrtSpeed:
				new DialogTorrentSpinner(activity, 2, getString(R.string.torrent_config_bandwidth_speed), getResources().getStringArray(R.array.trt_down_speed_array),
						TorrentService.getInstance().getTorrentFileConfig().getDownSpeedPosition(), this).showDialog();
				break;
			case R.id.btnTrtPeer:
				new DialogTorrentSpinner(activity, 3, getString(R.string.torrent_config_bandwidth_peer_count), getResources().getStringArray(R.array.trt_down_peer_array),
						TorrentService.getInstance().getTorrentFileConfig().getConPeerPosition(), this).showDialog();
				break;
			case R.id.btnTrtPath:
				// Started by the activity, which hands result 0 on to this fragment.
				Intent pick = new Intent(activity, FileSelectActivity.class);
				// Opens the picker in path-selection mode, starting at the current download path
				// and titled with the change-path string.
				pick.putExtra(FileSelectActivity.ACTION, FileSelectActivity.KEY_SELECT_PATH);
				pick.putExtra("path", TorrentService.getInstance().getTorrentFileConfig().getDownloadPath());
				pick.putExtra("title", getString(R.string.torrent_change_path_title));
				activity.startActivityForResult(pick, 0);
				break;
			}
		}

		@Override
		public void onSpinnerConfirm(int req, int result) {
			if(req==1) {
				TorrentService.getInstance().getTorrentFileConfig().setDownMaxPosition(result);
				showChoice(tvMax, R.string.torrent_config_bandwidth_torrent_count, R.array.trt_down_max_array, result);
			} else if(req==2) {
				TorrentService.getInstance().getTorrentFileConfig().setDownSpeedPosition(result);
				showChoice(tvSpeed, R.string.torrent_config_bandwidth_speed, R.array.trt_down_speed_array, result);
			} else if(req==3) {
				TorrentService.getInstance().getTorrentFileConfig().setConPeerPosition(result);
				showChoice(tvPeer, R.string.torrent_config_bandwidth_peer_count, R.array.trt_down_peer_array, result);
			}
		}

		/**
		 * Shows a setting as its label and its chosen entry, e.g. "Peers per torrent (20)".
		 */
		private void showChoice(TextView tv, int label, int array, int position) {
			tv.setText(getString(label)+" ("+getResources().getStringArray(array)[position]+")");
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{		
			// Only request 0 is handled. On RESULT_OK, data must carry a "select_path" extra,
			// which is shown and stored as the new download path; a cancelled pick changes
			// nothing.
			switch(requestCode) {
			case 0:
				if (resultCode == Activity.RESULT_OK) {
					String path = data.getStringExtra("select_path");
					tvPath.setText(path);
					TorrentService.getInstance().getTorrentFileConfig().setDownloadPath(path);
				}
				break;
			}
		}
		
	}

}
