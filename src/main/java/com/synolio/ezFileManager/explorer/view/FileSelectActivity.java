/*
 * Lets the user pick either files or a target directory, hosting one FileSelectGridView fragment
 * and returning the choice to the caller through setResult. The ACTION intent extra picks the mode
 * in onCreate, which sets up the action-bar buttons, the fragment arguments and the type field
 * that onClick later switches on. As the grid's mode-change listener, onMultiMode swaps the
 * select-all icon and shows or hides the home button and the bottom confirm bar. Back navigation
 * leaves multi-select mode before leaving the screen. The ad view's lifecycle follows the
 * activity's onResume, onPause and onDestroy.
 */
package com.synolio.ezFileManager.explorer.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;
import com.synolio.torrent.disk.SdcardMountInfo;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class FileSelectActivity extends AbsActivity implements FileSelectGridView.OnChangeModeListener, View.OnClickListener {
	private String title;
	private ImageButton ibtnSelectAll;
	private ImageButton ibtnNewDir;
	private ImageButton ibtnDir;
	private Button btnCancel;
	private Button btnConfirm;
	private LinearLayout llBottom;
	/**
	 * Expected values of the ACTION extra; onCreate compares them case-insensitively to choose
	 * file-picking or directory-picking mode.
	 */
	public static final String KEY_SELECT_PATH = "key_select_path";
	public static final String KEY_SELECT_FILE = "key_select_file";
	public static final String ACTION = "FileSelectActivity_action";
	

	/**
	 * Set in onCreate only when ACTION matches one of the two keys; onClick uses it to decide what
	 * the confirm button returns.
	 */
	private FileGridTask.REQ_TYPE type;
	private ProgressBar pd;
	private AdView adView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(new ColorDrawable());		//透明的icon圖
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

		// Custom action-bar view sits at the right edge and is centred vertically, sized to its
		// own content.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
		        ActionBar.LayoutParams.WRAP_CONTENT,
		        ActionBar.LayoutParams.WRAP_CONTENT,
		        Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		LayoutInflater inflator = LayoutInflater.from(this);
		View customNav = inflator.inflate(R.layout.acbar_file_select, null);	//開新實體
		getSupportActionBar().setCustomView(customNav, lp);
		//圖片載入
		pd = (ProgressBar) customNav.findViewById(R.id.pd);
		// The progress indicator starts hidden.
		pd.setVisibility(View.GONE);
		ibtnSelectAll = (ImageButton) customNav.findViewById(R.id.ibtnSelectAll);
		ibtnNewDir = (ImageButton) customNav.findViewById(R.id.ibtnNewDir);
		ibtnDir = (ImageButton) customNav.findViewById(R.id.ibtnDir);
		// The content layout must be set before the findViewById calls below, which look up the
		// bottom bar and buttons in it rather than in the action-bar view.
		setContentView(R.layout.activity_file_select);
		llBottom = (LinearLayout) findViewById(R.id.llBottom);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		
		// The ACTION extra is read without a null check, so the caller must always supply it. Both
		// branches build the fragment from the "path" extra plus a reqType that the fragment
		// receives through its arguments.
		if(getIntent().getStringExtra(ACTION).equalsIgnoreCase(KEY_SELECT_FILE)) {
			btnConfirm.setText(getString(R.string.torrent_popup_select));
			String path;
			path  = getIntent().getStringExtra("path");
			String search = getIntent().getStringExtra("search");
			this.title = getIntent().getStringExtra("title");
			FileSelectGridView frg = new FileSelectGridView();
			Bundle bundle = new Bundle();
			this.type = FileGridTask.REQ_TYPE.GET_FILE;
			bundle.putSerializable("reqType", FileGridTask.REQ_TYPE.GET_FILE);
			bundle.putString("path", path);
			bundle.putString("search", search);
			frg.setArguments(bundle);
			
			// Appending the fragment's hashCode gives each added fragment its own tag.
			this.addView(frg, "FileSelectActivity" + frg.hashCode());

			//快速選取
			ibtnSelectAll.setVisibility(View.VISIBLE);
			ibtnSelectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles multi-select on the fragment currently shown; the visible action-bar
					// changes then come through onMultiMode.
					FileSelectGridView frg = getCurrentAFragment();
					if(frg.isMultiMode()) {
						frg.setMultiMode(false);
					}else {
						frg.setMultiMode(true);
					}
					
				}

			});
			
			//回Home
			ibtnDir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileSelectActivity.this.openHomeButton();
				}
			});
		} else if (getIntent().getStringExtra(ACTION).equalsIgnoreCase(KEY_SELECT_PATH)) {
			btnConfirm.setText(getString(R.string.explorer_popup_confirm));
			// In directory mode the confirm bar is shown at once, because confirming returns the
			// current directory, not a selection.
			llBottom.setVisibility(View.VISIBLE);
			String path;
			path  = getIntent().getStringExtra("path");
			this.title = getIntent().getStringExtra("title");
			FileSelectGridView frg = new FileSelectGridView();
			Bundle bundle = new Bundle();
			this.type = FileGridTask.REQ_TYPE.GET_PATH;
			bundle.putSerializable("reqType", FileGridTask.REQ_TYPE.GET_PATH);
			bundle.putString("path", path);
			frg.setArguments(bundle);
			
			this.addView(frg, "FileSelectActivity" + frg.hashCode());

			//新增資料夾
			ibtnNewDir.setVisibility(View.VISIBLE);
			ibtnNewDir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// Creating the folder is left to the fragment, which knows the directory
						// being browsed.
						FileSelectGridView frg = getCurrentAFragment();
						frg.newDirectory();
				}
			});
			
			//回Home
			ibtnDir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileSelectActivity.this.openHomeButton();
				}
			});

		}
		
		// The title comes from the "title" extra read in whichever mode branch ran.
		getSupportActionBar().setTitle(title);
		
		// The ad view may be null, so every lifecycle method below checks it before use.
		adView = EzFileManagerApplication.onCreateAdView(this);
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
			// The ad is paused before the activity's own pause, and below it is destroyed before
			// the activity's own destroy.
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
	}
	@Override
	public void preView() {
		FileSelectGridView frg = getCurrentAFragment();
		if(frg.isMultiMode()) {
			frg.setMultiMode(false);
		} else {
			super.preView();
		}
	}
	@Override
	public int getMainContainer() {
		return R.id.mainContainer;
	}

	@Override
	public void onNewIntentAction(Intent intent) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button is handled as back but still returns false; other items are passed to the
		// parent.
		boolean result=false;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public FileSelectGridView getCurrentAFragment() {
		// Returns null when the parent has no current fragment, otherwise the same fragment cast
		// to FileSelectGridView.
		AbsFragment frg = super.getCurrentAFragment();
		if(frg != null) {
			frg = (FileSelectGridView) frg;
		} else {
			frg = null;
		}
		return (FileSelectGridView) frg;
	}
	public void openHomeButton() {
		// When a removable card path is found, a popup offers the internal or external root;
		// otherwise the primary external storage root opens directly.
		final String outSDcardPath = SdcardMountInfo.getMicroSDCardDirectory();
		Log.i(tag, "out Path " + outSDcardPath);
		if(outSDcardPath != null) {
			PopupMenu popup = new PopupMenu(this, ibtnDir);
			android.view.MenuInflater inflater = popup.getMenuInflater();
		    inflater.inflate(R.menu.sdcard_pop, popup.getMenu());
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick (MenuItem item) {
					switch (item.getItemId()) {
					case R.id.menuIn:
						getCurrentAFragment().openDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
						break;
					case R.id.menuOut:
						getCurrentAFragment().openDirectory(outSDcardPath);
						break;
					default:
						break;
					}
					// Returns true for every menu item, so the click always counts as handled,
					// even for ids that do nothing.
					return true;
				}
				
		    });
		    popup.show();
		} else {
			getCurrentAFragment().openDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
	}
	@Override
	public void onMultiMode(boolean isMulti) {
		// Entering multi mode shows the confirm bar and hides the home button; leaving does the
		// reverse.
		if(isMulti) {
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01_on);
			ibtnDir.setVisibility(View.GONE);
			llBottom.setVisibility(View.VISIBLE);
		}else {
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01);
			ibtnDir.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches first on the mode chosen in onCreate, then on the button id; cancel behaves
		// the same in both modes.
		switch (type) {
			case GET_FILE:
				switch (v.getId()) {
					case R.id.btnCancel:
						setResult(RESULT_CANCELED);
						finish();
						break;
					case R.id.btnConfirm:
						ArrayList<ListViewLocalFile> selectList = getCurrentAFragment().getSelectLocalFileList();
						// An empty list shows a toast and keeps the activity open. Otherwise only
						// entries marked selected are returned, for example three entries with two
						// selected give a two-element array under "sel_torrent".
						if(selectList.size() == 0) {
							Toast.makeText(this, getString(R.string.torrent_toast_no_selected_file), Toast.LENGTH_LONG).show();
						} else {
							Intent data = new Intent();
							ArrayList<String> resultArray = new ArrayList<String>();
							for(int i=0;i<selectList.size();i++){
								if(selectList.get(i).isSelect()){
									resultArray.add(selectList.get(i).getFilePath());
								}
							}
							String[] result = resultArray.toArray(new String[resultArray.size()]);
							data.putExtra("sel_torrent", result);
							setResult(RESULT_OK, data);
							finish();
							
							
						}
						break;
					default:
						break;
				}
				break;
			case GET_PATH:
				switch (v.getId()) {
					case R.id.btnCancel:
						setResult(RESULT_CANCELED);
						finish();
						break;
					case R.id.btnConfirm:
						
						Intent intent = new Intent();
						// Returns the directory the fragment is currently showing, under the
						// "select_path" key.
						intent.putExtra("select_path", getCurrentAFragment().getCurrentPath());
						setResult(RESULT_OK, intent);
						finish();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
				
	}
	
	
}
