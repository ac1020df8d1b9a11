/*
 * Runs the action bar of the local file browser: four custom buttons plus an options menu whose
 * contents depend on the shared event type held by FileService. Any time that type or the current
 * path changes, supportInvalidateOptionsMenu makes onCreateOptionsMenu rebuild the menu and reset
 * the buttons for the new mode. Clicks and menu picks either forward work to the activity's
 * current fragment or set a new event type on the service, and onFileEventType then refreshes the
 * menu. Submitting a search opens a new grid fragment that searches by name under the current
 * fragment's path.
 */
package com.synolio.ezFileManager.explorer.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.Toast;

import com.synolio.ezFileManager.DialogAdvice;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogSelectGridViewType;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileServiceListener;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.explorer.view.abstracts.AbsLocalFileActivity;
import com.synolio.ezFileManager.transmission.view.Wd2WifiSendActivity;
import com.synolio.ezFileManager.view.abstracts.AbsActionBar;
import com.synolio.torrent.disk.SdcardMountInfo;

import java.util.ArrayList;

public class FileActionBar extends AbsActionBar implements View.OnClickListener,OnFileServiceListener,SearchView.OnQueryTextListener{
	private final String tag=getClass().getSimpleName();
	/**
	 * Typed as the abstract activity, but the constructor only accepts FileActivity.
	 */
	private AbsLocalFileActivity activity;
	/**
	 * Set only when the menu is built in EXPLORER mode, so it stays null until then.
	 */
	private MenuItem searchItem;
	private SearchView searchView;
	private ImageButton ibtnSearch,ibtnSelectAll,ibtnHelp,ibtnDir;
	/**
	 * Used only to choose the favourite icon. While null, the menu item keeps the icon its
	 * resource gives it.
	 */
	private String path;
	
	public FileActionBar(FileActivity activity) {
		super(activity);
		this.activity=activity;
		// The custom view must contain all four ids, or findViewById returns null and
		// setOnClickListener throws here.
		ibtnSearch=(ImageButton) acBar.getCustomView().findViewById(R.id.ibtnSearch);
		ibtnSearch.setOnClickListener(this);
		ibtnSelectAll=(ImageButton) acBar.getCustomView().findViewById(R.id.ibtnSelectAll);
		ibtnSelectAll.setOnClickListener(this);
		ibtnHelp=(ImageButton) acBar.getCustomView().findViewById(R.id.ibtnHelp);
		ibtnHelp.setOnClickListener(this);
		ibtnDir=(ImageButton) acBar.getCustomView().findViewById(R.id.ibtnDir);
		ibtnDir.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Read once per click; the select-all and help branches both depend on it.
		FILE_EVENT_TYPE fileType=FileService.getInstance().getFileEventType();
		switch (v.getId()) {
		case R.id.ibtnSearch:
			// ibtnSearch is visible only in EXPLORER mode, and that same menu build is what sets
			// searchItem.
			android.support.v4.view.MenuItemCompat.expandActionView(searchItem);
			break;
		case R.id.ibtnSelectAll:
			// Toggles between browsing and multi-choice. Any other mode is left as it is. The menu
			// is refreshed through onFileEventType, not here.
			if(fileType==FILE_EVENT_TYPE.EXPLORER){
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.MULTI_CHOICE);
			}else if(fileType==FILE_EVENT_TYPE.MULTI_CHOICE){
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
			}
			break;
		case R.id.ibtnDir:
			// A null result means no removable card was found, so the else branch goes straight to
			// primary external storage without showing a popup.
			String outSDcardPath = SdcardMountInfo.getMicroSDCardDirectory();
			Log.i(tag, "out Path " + outSDcardPath);
			if (outSDcardPath != null) {
				// external SD card present: let the user choose internal or external storage
				PopupMenu popup = new PopupMenu(activity, ibtnDir);
				popup.getMenuInflater().inflate(R.menu.sdcard_pop, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menuIn:
							activity.getCurrentAFragment().
							openDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
							break;
						case R.id.menuOut:
							// The anonymous listener captures outSDcardPath, which works because
							// the local is never reassigned.
							activity.getCurrentAFragment().openDirectory(outSDcardPath);
							break;
						default:
							break;
						}
						// Returns true for every item, including unknown ids, so the popup always
						// consumes the click.
						return true;
					}
				});
				popup.show();
			}else{
				activity.getCurrentAFragment().
						openDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			break;
		case R.id.ibtnHelp:
			// The help dialog matches the mode. Other modes show nothing.
			if(fileType==FILE_EVENT_TYPE.EXPLORER){
				DialogAdvice d=new DialogAdvice(activity, 0, DialogAdvice.TYPE.FILE_EXPLORER);
				d.showDialog();
			}else if(fileType==FILE_EVENT_TYPE.MULTI_CHOICE){
				DialogAdvice d=new DialogAdvice(activity, 0, DialogAdvice.TYPE.FILE_EXPLORER_MULTI);
				d.showDialog();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public Menu onCreateOptionsMenu(Menu menu) {
		// Clearing first stops items from the previous mode from piling up on every invalidation.
		menu.clear();
		MenuInflater inflater=activity.getMenuInflater();
		FILE_EVENT_TYPE type=FileService.getInstance().getFileEventType();
		Log.v(tag,"onCreateOptionsMenu "+type);
		switch(type){
		case EXPLORER:
			inflater.inflate(R.menu.file_menu, menu);
			ibtnSearch.setVisibility(View.VISIBLE);
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01);
			searchItem = menu.findItem(R.id.menuSearch);
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setOnQueryTextListener(this);
			MenuItem item=menu.findItem(R.id.menu_dir_favor);
			// The favourite state is looked up for the last path passed to setChangePath, so the
			// icon matches the directory shown.
			if(path!= null){
				if(FileService.getInstance().getLocalFileConfig().isLocalFavor(path)){
					item.setIcon(R.drawable.bt1_p08_on);
				}else{
					item.setIcon(R.drawable.bt1_p08);
				}
			}
			ibtnSelectAll.setVisibility(View.VISIBLE);
			ibtnHelp.setVisibility(View.VISIBLE);
			ibtnDir.setVisibility(View.VISIBLE);
			break;
		case MULTI_CHOICE:
			ibtnHelp.setVisibility(View.VISIBLE);
			inflater.inflate(R.menu.file_menu_over, menu);
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01_on);
			ibtnSearch.setVisibility(View.GONE);
			ibtnDir.setVisibility(View.GONE);
			break;
		// While an operation runs, only the directory button stays, with an empty menu.
		case START_ZIP:
		case START_UNZIP:
		case START_COPY:
		case START_MOVE:
		case START_DEL:
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01);
			inflater.inflate(R.menu.empty_menu, menu);
			ibtnSearch.setVisibility(View.GONE);
			ibtnSelectAll.setVisibility(View.GONE);
			ibtnHelp.setVisibility(View.GONE);
			ibtnDir.setVisibility(View.VISIBLE);
			break;
		case EXPLORER_SELECT_DIR_COPY:
		case EXPLORER_SELECT_DIR_MOVE:
			// Visibility of ibtnSelectAll is not set here, so it keeps whatever the previous mode
			// left.
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01_on);
			inflater.inflate(R.menu.empty_menu, menu);
			ibtnSearch.setVisibility(View.GONE);
			ibtnHelp.setVisibility(View.GONE);
			ibtnDir.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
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
			// The home button toggles the drawer. Closing calls onDrawerClosed with both flag
			// values, one after the other.
			if(activity.getFileSlideMenu().isDrawerOpen()){
				activity.getFileSlideMenu().onDrawerClosed(true);
				activity.getFileSlideMenu().onDrawerClosed(false);
			}else{
				activity.getFileSlideMenu().onDrawerOpened(true);
			}
			break;
		case R.id.menu_dir_add:
			activity.getCurrentAFragment().newDirectory();
			break;
		case R.id.menu_dir_refresh:
			activity.getCurrentAFragment().refreshDirectory();
			break;
		case R.id.menu_dir_view:
			DialogSelectGridViewType typeDialog = new DialogSelectGridViewType(activity, 0);
			typeDialog.setOnDialogListener(new DialogSelectGridViewType.OnDialogListener() {
				@Override
				public void onDialog(int reqCode) {
				}
			});
			typeDialog.showDialog();
			break;
		case R.id.menu_dir_favor:
			// Flips the favourite flag, then invalidates so onCreateOptionsMenu redraws the icon.
			activity.getCurrentAFragment().setFavorDir(!activity.getCurrentAFragment().isFavorDir());
			activity.supportInvalidateOptionsMenu();
			break;
		case R.id.menuCopy:
			ArrayList<ListViewLocalFile> list=activity.getCurrentAFragment().getSelectLocalFileList();
			// With nothing selected, the toast is shown and the type is set back to MULTI_CHOICE,
			// so the user stays in selection mode.
			if(list.size()==0){
				Toast.makeText(activity,activity.getResources().getString(R.string.explorer_toast_message_no_select_file),1000).show();
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.MULTI_CHOICE);
			}else{
				// The selection is stored before the type changes, so code reacting to
				// EXPLORER_SELECT_DIR_COPY finds the list already in place.
				FileService.getInstance().setSelectFileList(list);
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER_SELECT_DIR_COPY);
			}
			break;
		case R.id.menuMove:
			list=activity.getCurrentAFragment().getSelectLocalFileList();
			if(list.size()==0){
				Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_select_file),1000).show();
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.MULTI_CHOICE);
			}else{
				FileService.getInstance().setSelectFileList(list);
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER_SELECT_DIR_MOVE);
			}
			break;
		case R.id.menuDelete:
			activity.getCurrentAFragment().deleteFiles();
			break;
		case R.id.menuNewName:
			activity.getCurrentAFragment().newFileName();
			break;
		case R.id.menuAllSelect:
			activity.getCurrentAFragment().allFileSelect(true);
			break;
		case R.id.menuInfo:
			activity.getCurrentAFragment().openFileInfo();
			break;
		case R.id.menuShare:
			ArrayList<Uri> uris=new ArrayList<Uri>();
			Intent shareIntent=new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// Only files with an extension are shared. The intent type covers them all: their MIME
			// type when they share it, "image/*" for several images, "*/*" for mixed or unknown ones.
			for(ListViewLocalFile file:activity.getCurrentAFragment().getSelectLocalFileList()){
				String extension = file.getExtension();
				if(extension != null){
					String type;
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					type = mime.getMimeTypeFromExtension(extension);				
					if(type == null) type = "*/*";
					String shared = shareIntent.getType();
					if(shared != null && !shared.equals(type)){
						String group = shared.substring(0, shared.indexOf('/') + 1);
						type = type.startsWith(group) ? group + "*" : "*/*";
					}
					uris.add(Uri.fromFile(file.getFile()));
					shareIntent.setType(type);
				}
			}
			// If no selected file has an extension, the intent's type stays null and the stream
			// list stays empty.
			activity.startActivity(Intent.createChooser(shareIntent, null));
			break;
		case R.id.menuSend:
			list=activity.getCurrentAFragment().getSelectLocalFileList();
			if(list.size()==0){
				Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_select_file),1000).show();
				break;
			}
			// Only paths cross to the transfer screen, with their count as a separate extra.
			ArrayList<String> paths=new ArrayList<String>();
			for(ListViewLocalFile file:list){
				paths.add(file.getFilePath());
			}
			activity.startActivity(new Intent(activity, Wd2WifiSendActivity.class).putExtra(Wd2WifiSendActivity.ACTION, Wd2WifiSendActivity.ACTION_SEND_WDWI)
					.putExtra(Wd2WifiSendActivity.KEY_FILE_LIST, paths).putExtra(Wd2WifiSendActivity.KEY_FILE_COUNT, paths.size()));
			break;
		case R.id.menuReceive:
			activity.startActivity(new Intent(activity, Wd2WifiSendActivity.class).putExtra(Wd2WifiSendActivity.ACTION, Wd2WifiSendActivity.ACTION_RECEIVE_WDWI));
			break;
		case R.id.menuZip:
			list=activity.getCurrentAFragment().getSelectLocalFileList();
			// Unlike copy and move, an empty selection here does not change the event type.
			if(list.size()==0){
				Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_select_file),1000).show();
			}else{
				activity.getCurrentAFragment().startZip(list);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFileServiceStart() {}

	@Override
	public void onFileEventType(FILE_EVENT_TYPE type) {
		Log.v(tag, "Actionbar onFileEventType "+type);
		// Each event type change rebuilds the menu and the buttons for the new mode.
		activity.supportInvalidateOptionsMenu();
	}
	
	/**
	 * Called with the directory now shown. The invalidation updates the favourite icon for that
	 * directory.
	 */
	public void setChangePath(String path){
		this.path=path;
		activity.supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typed text to the SearchView's default handling, so there is no
		// live filtering.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		FILE_EVENT_TYPE fileType=FileService.getInstance().getFileEventType();
		switch (fileType) {
		case EXPLORER:
			// Trimming makes a query of only spaces count as empty, which takes the toast branch.
			String s = query.trim();
			if (!s.equals("")) {
				MenuItemCompat.collapseActionView(searchItem);
				Bundle argument = new Bundle();
				// The search root is the "path" argument of the current fragment. getArguments
				// must be non-null there.
				argument.putString("path", activity.getCurrentAFragment().getArguments().getString("path"));
				argument.putSerializable("reqType", FileGridTask.REQ_TYPE.SEARCH_NAME);
				argument.putString("search", s);
				FileGridFragment frg = new FileGridFragment();
				frg.setArguments(argument);
				// The tag adds this action bar's hashCode, so every search from the same bar uses
				// the same tag string.
				activity.addView(frg, frg.getClass().getSimpleName() + "_" + hashCode());
			}else{
				Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_search),
						Toast.LENGTH_LONG).show();
				MenuItemCompat.collapseActionView(searchItem);
			}
			break;
		default:
			break;
		}
		// Returning false in all cases leaves default submit handling to the SearchView.
		return false;
	}

	@Override
	public int getCustomAcBarResource() {
		// The layout used for the custom view that holds the four buttons found in the
		// constructor.
		return R.layout.acbar_file;
	}
}
