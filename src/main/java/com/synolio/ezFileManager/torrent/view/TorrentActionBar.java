/*
 * Drives the torrent screen's custom action bar and options menu from the torrent service's
 * current state. Each onCreateOptionsMenu call clears and re-inflates the menu. In main state it
 * shows the add, search and select-all buttons and wires a hidden search view. In choice state it
 * hides add and search, and the start, pause, delete and select-all menu actions are forwarded to
 * the current TorrentListFragment. The select-all button toggles the service between the two
 * states, and the activity rebuilds the menu on each change. A submitted query is URL-encoded,
 * sent with the locale's country code on a background thread, and opened as a web search.
 */
package com.synolio.ezFileManager.torrent.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.synolio.ezFileManager.DialogAdvice;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentService;
import com.synolio.ezFileManager.view.abstracts.AbsActionBar;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class TorrentActionBar extends AbsActionBar implements View.OnClickListener, SearchView.OnQueryTextListener {
	private final String tag = getClass().getSimpleName();

	private TorrentActivity activity;

	private ImageButton ibtnAdd;
	private ImageButton ibtnSearch;
	private ImageButton ibtnSelectAll;
	private ImageButton ibtnHelp;
	
	
	private SearchView searchView;
	/**
	 * searchItem and searchView are only set in the main-state branch of onCreateOptionsMenu.
	 * onClick and onQueryTextSubmit use searchItem, so they rely on that menu having been built
	 * first.
	 */
	private MenuItem searchItem;

	public TorrentActionBar(TorrentActivity activity) {
		super(activity);

		this.activity = activity;

		// Each button is looked up in the action bar's custom view; a missing id would make
		// findViewById return null and the following setOnClickListener throw.
		ibtnAdd = (ImageButton) acBar.getCustomView().findViewById(R.id.ibtnAdd);
		ibtnAdd.setOnClickListener(this);
		
		ibtnSearch = (ImageButton) acBar.getCustomView().findViewById(R.id.ibtnSearch);
		ibtnSearch.setOnClickListener(this);
		
		ibtnSelectAll = (ImageButton) acBar.getCustomView().findViewById(R.id.ibtnSelectAll);
		ibtnSelectAll.setOnClickListener(this);
		
		ibtnHelp = (ImageButton) acBar.getCustomView().findViewById(R.id.ibtnHelp);
		ibtnHelp.setOnClickListener(this);
	}

	@Override
	public int getCustomAcBarResource() {
		return R.layout.acbar_torrent;
	}

	@Override
	public Menu onCreateOptionsMenu(Menu menu) {
		Log.v(tag,"onCreateOptionsMenu ");
		
		// Clearing first stops items from the previous state from piling up when the menu is
		// re-inflated after a state switch.
		menu.clear();
		MenuInflater inflater = activity.getMenuInflater();
		IncTorrentService.STATE_TYPE type = TorrentService.getInstance().getTorrentState();
		switch(type){
		case TORRENT_MAIN_CHOICE:
			inflater.inflate(R.menu.torrent_menu_choice, menu);
			// The select-all icon marks the mode: the _on drawable in choice state, the plain one
			// in main state, where select-all is also made visible again.
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01_on);
			
			ibtnAdd.setVisibility(View.GONE);
			ibtnSearch.setVisibility(View.GONE);
			break;
		case TORRENT_MAIN:
			inflater.inflate(R.menu.torrent_menu, menu);
			ibtnSelectAll.setImageResource(R.drawable.bt1_p01);
			
			ibtnAdd.setVisibility(View.VISIBLE);
			ibtnSearch.setVisibility(View.VISIBLE);
			ibtnSelectAll.setVisibility(View.VISIBLE);
			searchItem =  menu.findItem(R.id.menuSearch);
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			searchView.setOnQueryTextListener(this);
			
			// The search item is only opened through the search button
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					searchItem.setVisible(false);	
				}
			}, 10);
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
		// Home toggles the slide menu: when open, onDrawerClosed is called with true and then
		// false; otherwise onDrawerOpened(true) is called. The other ids only act when the current
		// fragment is a TorrentListFragment and are ignored otherwise.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (activity.getTorrentSlideMenu().isDrawerOpen()) {
				activity.getTorrentSlideMenu().onDrawerClosed(true);
				activity.getTorrentSlideMenu().onDrawerClosed(false);
			} else {
				activity.getTorrentSlideMenu().onDrawerOpened(true);
			}
			break;
		case R.id.menuStart:
			AbsFragment fm = activity.getCurrentAFragment();
			if(fm instanceof TorrentListFragment){
				TorrentListFragment frg = (TorrentListFragment)fm;
				frg.selectTorrentItemStart();
			}
			break;
		case R.id.menuPause:
			fm = activity.getCurrentAFragment();
			if(fm instanceof TorrentListFragment){
				TorrentListFragment frg = (TorrentListFragment)fm;
				frg.selectTorrentItemStop();
			}
			break;
		case R.id.menuDelete :
			fm = activity.getCurrentAFragment();
			if(fm instanceof TorrentListFragment){
				TorrentListFragment frg = (TorrentListFragment)fm;
				frg.selectTorrentItemRemove();
			}
			break;
		case R.id.menuAll:
			fm = activity.getCurrentAFragment();
			if(fm instanceof TorrentListFragment){
				TorrentListFragment frg = (TorrentListFragment)fm;
				frg.allSelect(true);
			}
			break;
		}

	}
	
	
	@Override
	public void onClick(View v) {
		// State is read once at click time; select-all flips it against this value.
		IncTorrentService.STATE_TYPE type = TorrentService.getInstance().getTorrentState();
		switch(v.getId()){
		case R.id.ibtnAdd:
			activity.addTorrent();
			break;
		case R.id.ibtnSearch:
			// This uses searchItem from the main-state menu; because the item is hidden, this
			// button is the way the search view opens.
			MenuItemCompat.expandActionView(searchItem);
			break;
		case R.id.ibtnSelectAll:
			// With an empty torrent list, a toast is shown and the state is left unchanged, so
			// choice mode cannot be entered with nothing to select.
			int count = TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList().size();
			if(count == 0){
				Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_no_listed_torrent), 3000).show();
				return;
			}
			
			// Only the service state changes here; buttons and menu follow once the activity is
			// notified and the menu is rebuilt. Any state other than these two is left as is.
			if(type == IncTorrentService.STATE_TYPE.TORRENT_MAIN){
				TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN_CHOICE);
			}else if(type == IncTorrentService.STATE_TYPE.TORRENT_MAIN_CHOICE){
				TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
			}
			break;
		case R.id.ibtnHelp:
			// The help dialog type follows the state; other states show nothing.
			switch(TorrentService.getInstance().getTorrentState()){
			case TORRENT_MAIN_CHOICE:
				DialogAdvice d = new DialogAdvice(activity, 0, DialogAdvice.TYPE.TORRENT_MULTI); 
				d.showDialog();
				break;
			case TORRENT_MAIN:
				d = new DialogAdvice(activity, 0, DialogAdvice.TYPE.TORRENT_MAIN); 
				d.showDialog();
				break;
			default :
				break;
			}
			
			break;
		}
		
	}
	

	@Override
	public boolean onQueryTextSubmit(String query) {
		// An empty query only shows a toast and leaves the search view expanded. Returning false
		// keeps the SearchView's default submit handling.
		if(query.equalsIgnoreCase("")){
			Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_search), 3000).show();
		}else{
			try {
				String ccd = null;
				Locale locale = activity.getResources().getConfiguration().locale;
				ccd = locale.getCountry();
				// A missing or empty country code becomes the literal text null, so the ccd
				// parameter is never empty.
				if(ccd == null) 
					ccd = "null";
				else if(ccd.equalsIgnoreCase(""))
					ccd = "null";
					
				// Both values are UTF-8 URL-encoded before going into URLs. For example, "ubuntu
				// iso" becomes ubuntu+iso, so the web search is for ubuntu+iso.torrent.
				query = URLEncoder.encode(query, "UTF-8");
				ccd = URLEncoder.encode(ccd, "UTF-8");
				
				
				searchTorrent(ccd, query);
				
				activity.startSearchText("http://www.google.com/search?q=" + query + ".torrent");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The view collapses after any non-empty submit, even when encoding threw.
			MenuItemCompat.collapseActionView(searchItem);
		}
		
		return false;
	}
	
	// Sends the country code and search phrase to the server in the background, ignoring any failure
	private void searchTorrent(final String ccd, final String search) {
		// The request runs on a new thread, off the UI thread, and is never joined. The caller
		// does not wait for it or learn its outcome.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String url = "http://app.example/torrent/saveSearchPhrase.php?ccd="+ ccd + "&search=" + search;
					DefaultHttpClient httpClient = new DefaultHttpClient();
			        HttpGet httpGet = new HttpGet(url);

			        HttpResponse httpResponse = httpClient.execute(httpGet);
			        HttpEntity httpEntity = httpResponse.getEntity();
			        // The body is read only to consume the entity; its content is discarded.
			        EntityUtils.toString(httpEntity);
				} catch (Exception e) {
				}
				
			}
		});
		
		thread.start();
        
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing does nothing; only submission triggers a search.
		return false;
	}
	
}
